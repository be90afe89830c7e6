/*
 * Watches ZooKeeper nodes under a root path with Curator PathChildrenCache, passing the name of
 * each added or changed child to a ZkClientSV handler. start builds one cache per sub-path and
 * registers it in a static map shared by all watcher instances; close and closeAll remove entries
 * from that map and close them. Because the map is static, a cache started by an old watcher stays
 * registered after a new watcher is created, so it must be closed before that sub-path can be
 * watched on a new client. Removal events are ignored.
 */
package com.ai.bmg.zk.core;

import com.ai.bmg.zk.api.ZkClientSV;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.utils.ZKPaths;

public class BmgZKWatcher {
	
	private static transient Log log = LogFactory.getLog(BmgZKWatcher.class);
	private CuratorFramework client;
	private String rootPath;
	private ZkClientSV sv;
	
	/**
	 * Keyed by the sub-path, not the full path; it holds an entry only for a cache whose start
	 * succeeded.
	 */
	private static ConcurrentMap<String, PathChildrenCache> cacheMap= new ConcurrentHashMap<>();

	public BmgZKWatcher(BmgZKFactory factory,ZkClientSV zkClientSV)
	{
		this.client = factory.getZkClient();
		this.rootPath = factory.getRootCatalog();
		this.sv = zkClientSV;
	}
	
	private PathChildrenCacheListener getNewCacheListener()
	{
		return new PathChildrenCacheListener() {
			
			@Override
			public void childEvent(CuratorFramework client, PathChildrenCacheEvent event)
					throws Exception {
				String path = null;
				
				switch (event.getType()) {
				   case CHILD_ADDED:
						// getNodeFromPath keeps the last segment: for "/bmg/cfg/b1" the handler
						// receives just "b1".
						path = ZKPaths.getNodeFromPath(event.getData().getPath());
						
						if(log.isDebugEnabled())
							log.debug("【业务中台框架】子节点<" + path + ">发生新增事件，准备进行本地化操作...");
						
						// Without a handler, events are only logged.
						if(null != sv)
							sv.handle(path);
						
						if(log.isDebugEnabled())
							log.debug("【业务中台框架】子节点<" + path + ">新增事件，本地化操作结束!");
						
			            break;

			        case CHILD_UPDATED:
			        	path = ZKPaths.getNodeFromPath(event.getData().getPath());
						
						if(log.isDebugEnabled())
							log.debug("【业务中台框架】子节点<" + path + ">发生修改事件，准备进行本地化操作...");
						
						if(null != sv)
							sv.handle(path);
						
						if(log.isDebugEnabled())
							log.debug("【业务中台框架】子节点<" + path + ">修改事件，本地化操作结束!");
						
			            break;

				   default:
			            break;
				}
			}
		};
	}
	
	public boolean start(String subPath)
	{
		if(cacheMap.containsKey(subPath))
		{
			if(log.isDebugEnabled())
				log.debug("【业务中台框架】节点<" + subPath + ">监听器已启动，无需重复启动，现在返回!");
			
			return true;
		}
		
		// With rootPath "/bmg" and subPath "cfg" the cache watches the children of "/bmg/cfg".
		String monitorNode = rootPath + "/" + subPath;
		
		// false means child data is not cached; only paths and stats are kept, which is all the
		// listener reads.
		final PathChildrenCache cache = new PathChildrenCache(client, monitorNode, false);
		
		//设置缓存监听器
		try {
			// The listener is added before start; BUILD_INITIAL_CACHE loads the existing children
			// synchronously without raising CHILD_ADDED for them, so the handler sees only later
			// changes.
			cache.getListenable().addListener(getNewCacheListener());
			//启动监听器
			cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
			
			// Only reached when start succeeded, so a failed start leaves no entry and can be
			// retried. Errors are logged, not thrown; false tells the caller.
			cacheMap.putIfAbsent(subPath, cache);
		 } catch (Exception e) {
			log.error("【业务中台框架】zk节点监听启动失败>" + e);
			// A failed cache still listens for the connection and would watch once it is back.
			CloseableUtils.closeQuietly(cache);
			return false;
		}
		
		return true;
	}

	public static void close(String subPath) throws IOException
	{
		// Removing before closing drops the entry even if close fails; an unknown sub-path is a
		// no-op.
		PathChildrenCache cache = cacheMap.remove(subPath);
		if(null == cache)
			return;
		
		try {			
			cache.close();
		} catch (IOException e) {
			log.error("【业务中台框架】zk节点监听关闭失败>" + e);
			throw e;
		}
	}
	
	public static void closeAll() throws IOException
	{	
		// A live view of the concurrent map, so removing keys while iterating is allowed.
		Set<String> keys = cacheMap.keySet();
		
		for(String key : keys)
		{
			try {			
				PathChildrenCache cache = cacheMap.remove(key);
				cache.close();
			} catch (IOException e) {
				log.error("【业务中台框架】zk节点监听关闭失败>" + e);
				// The first failing close ends the loop: that entry is already removed, while
				// later ones stay registered.
				throw e;
			}
		}
	}
}
