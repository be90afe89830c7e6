/*
 * Keeps a process-wide record of the ZooKeeper sub-nodes being watched, and drives a BmgZKWatcher
 * to start, restart and drop those watches. A static initializer reads whether ZooKeeper is
 * enabled, and builds the watcher only if it is. Every public method does nothing when ZooKeeper
 * is disabled. startMonitor records a node only after the watcher starts it. reStartMonitor
 * rebuilds the watcher and starts every recorded node again. refreshMonitor closes and forgets all
 * recorded nodes.
 */
package com.ai.bmg.zk.core;

import com.ai.bmg.zk.api.ZkClientMonitor;
import com.ai.bmg.zk.api.ZkClientSV;
import com.ai.bmg.zk.config.BmgZKConfig;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BmgZKMonitorFactory implements ZkClientMonitor{
	
	private final static Log log = LogFactory.getLog(BmgZKMonitorFactory.class);
	private static boolean isZK = false;
	private static String zkRootCatalog = null;
	private static BmgZKMonitorFactory _instance = null;
	private static BmgZKWatcher watcher = null;
	/**
	 * Sub-paths under the root whose watch started, the same keys BmgZKWatcher uses in its cache
	 * map; the copy-on-write set gives iterators a snapshot, so entries can be added or removed
	 * while looping.
	 */
	private static Set<String> monitorSet = new CopyOnWriteArraySet<String>();
	
	private BmgZKMonitorFactory(){}
	
	public static final BmgZKMonitorFactory getInstance()
	{
		return _instance;
	}
	
	/**
	 * Runs once on class load; when ZooKeeper is disabled watcher stays null, which is why each
	 * method checks isZK before touching it.
	 */
	static
	{
		_instance = new BmgZKMonitorFactory();
		isZK = BmgZKConfig.isZk();
		zkRootCatalog = BmgZKConfig.getZkCatalog();
		
		if(isZK)
		{
			if(log.isDebugEnabled())
			{
				log.debug("【业务中台框架】ZK定制点监控允许开启！");
				log.debug("【业务中台框架】ZK定制点待监控的目录根节点为>>" + zkRootCatalog);
			}

			initMonitor();
		}
		else 
		{
			if(log.isDebugEnabled())
				log.debug("【业务中台框架】不使用zk服务，相关服务和客户端监控程序不启动！");	
		}
	}
	
	private static void initMonitor()
	{
		ZkClientSV zkClientSV = BmgZKConfig.getZkClientSV();
		
		watcher = new BmgZKWatcher(BmgZKFactory.getInstance(), zkClientSV);
	}
	
	public void reStartMonitor() throws Exception
	{
		if(isZK)
		{
			if(log.isDebugEnabled())
			{
				log.debug("【业务中台框架】检查本地是否有已启动ZK监听...");  
			}
			
			// The watcher is built anew even when nothing is watched: after a lost session it
			// still holds the closed client.
			initMonitor();
			
			if(monitorSet.size() <= 0)
			{
				if(log.isDebugEnabled())
				{
					log.debug("【业务中台框架】本地不存在已启动ZK监听，无需重启!");  
				}
				
				return;				
			}
			else
			{
				if(log.isDebugEnabled())
				{
					log.debug("【业务中台框架】检查到本地存在ZK监听，先关闭所有监听...");  
				}
				
				// The watcher's shared map must be emptied first, otherwise start would find the
				// old key and return true without building a cache on the new client.
				BmgZKWatcher.closeAll();
				
				if(log.isDebugEnabled())
				{
					log.debug("【业务中台框架】监听关闭成功!");  
					log.debug("【业务中台框架】检查到本地存在ZK监听，准备重启监听...");  
				}
				
				// The iterator walks a snapshot, so the add and remove inside the loop do not
				// disturb it or throw.
				Iterator<String> it = monitorSet.iterator();
				String node = null;
				
				while(it.hasNext())
				{
					node = it.next();
					
					if(log.isDebugEnabled())
					{
						log.debug("【业务中台框架】准备重启节点" + node + "监听..."); 
					}
					
					// A node that failed to restart is dropped, so startMonitor can start it again.
					if(watcher.start(node))
						monitorSet.add(node);
					else
						monitorSet.remove(node);
					
					if(log.isDebugEnabled())
					{
						log.debug("【业务中台框架】节点" + node + "监听重启完毕!");
					}
				}
			}
		}
	}
	
	public void startMonitor(String node) throws Exception {
		if(isZK)
		{
			if(log.isDebugEnabled())
			{
				log.debug("【业务中台框架】检查当前节点" + node + "是否已加入监听..."); 
			}
			
			// A node already recorded is not passed to start again; start has its own guard on its
			// map, but this skips the call.
			if(monitorSet.contains(node))
			{
				if(log.isDebugEnabled())
				{
					log.debug("【业务中台框架】检查到当前节点" + node + "已加入监听，无需启动新的监听器，准备返回!"); 
				}
				
				return;
			}
			else
			{
				if(log.isDebugEnabled())
				{
					log.debug("【业务中台框架】检查当前节点" + node + "未加入监听，准备启动新的节点监听器...");
				}

				if(watcher.start(node))
					monitorSet.add(node);
				
				if(log.isDebugEnabled())
				{
					log.debug("【业务中台框架】当前节点" + node + "监听启动完毕!");
				}
			}
		}
	}
	
	/**
	 * Closes and forgets every recorded node but keeps the current watcher, so a later
	 * startMonitor builds fresh caches on the same client.
	 */
	public void refreshMonitor() throws Exception {
		if(isZK)
		{
			for(String key : monitorSet)
			{
				BmgZKWatcher.close(key);
			}
			monitorSet.clear();
		}
	}
}
