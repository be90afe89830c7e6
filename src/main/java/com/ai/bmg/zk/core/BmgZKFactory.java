package com.ai.bmg.zk.core;

import com.ai.bmg.zk.config.BmgZKConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * Singleton that holds the Curator client for the configured address. reinit replaces the client
 * once its session is lost.
 */
public class BmgZKFactory {
	
	private final static Log log = LogFactory.getLog(BmgZKFactory.class);
	private final static int CONNECT_WAIT_SECONDS = 30;
	private static BmgZKFactory _instance = null;
	private volatile CuratorFramework zkClient = null;
	private String rootCatalog = null;
	
	private BmgZKFactory()
	{
		rootCatalog = BmgZKConfig.getZkCatalog();
		zkClient = connect();
	}
	
	public static synchronized BmgZKFactory getInstance()
	{
		if(null == _instance)
			_instance = new BmgZKFactory();
		
		return _instance;
	}
	
	/**
	 * Starts a client and waits, at most CONNECT_WAIT_SECONDS, until ZkConnectionListener sees it
	 * connected.
	 */
	private static CuratorFramework connect()
	{
		String address = BmgZKConfig.getZkAddress();
		CountDownLatch count = new CountDownLatch(1);
		CuratorFramework client = CuratorFrameworkFactory.newClient(address, new ExponentialBackoffRetry(1000, 3));
		
		client.getConnectionStateListenable().addListener(new ZkConnectionListener(count));
		
		if(log.isDebugEnabled())
			log.debug("【业务中台框架】ZK客户端准备连接服务>>" + address);
		
		client.start();
		
		try {
			if(!count.await(CONNECT_WAIT_SECONDS, TimeUnit.SECONDS))
				log.error("【业务中台框架】ZK客户端连接服务" + address + "超时!");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			log.error("【业务中台框架】ZK客户端等待连接被中断>" + e);
		}
		
		return client;
	}
	
	public CuratorFramework getZkClient()
	{
		return zkClient;
	}
	
	public String getRootCatalog()
	{
		return rootCatalog;
	}
	
	/**
	 * Runs on the old client's event thread, so that client is closed only after the watches
	 * are reopened on the new one.
	 */
	public void reinit()
	{
		CuratorFramework oldClient = zkClient;
		
		zkClient = connect();
		
		try {
			BmgZKMonitorFactory.getInstance().reStartMonitor();
		} catch (Exception e) {
			log.error("【业务中台框架】ZK监听重启失败>" + e);
		}
		
		oldClient.close();
	}
}
