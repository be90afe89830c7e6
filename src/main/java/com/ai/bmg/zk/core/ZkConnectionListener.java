/*
 * Curator connection-state listener: the first CONNECTED state releases a latch supplied by the
 * creator, and a LOST session makes BmgZKFactory reinitialise; other states are ignored.
 */
package com.ai.bmg.zk.core;

import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;

/**
 * @description zk客户端连接监听器
 * 
 */

public class ZkConnectionListener implements ConnectionStateListener {
	
	private static final Log log = LogFactory.getLog(ZkConnectionListener.class);
	private CountDownLatch count;

	public ZkConnectionListener(CountDownLatch count) {
		this.count = count;
	}

	public void stateChanged(CuratorFramework client, ConnectionState newState) {
		if (newState == ConnectionState.CONNECTED) {
			if (log.isDebugEnabled()) {
				log.debug("【业务中台框架】ZK客户端连接服务成功...");
			}
			// The count check keeps the latch from going below zero, though countDown at zero
			// would change nothing.
			if (count.getCount() > 0) {
				count.countDown();
			}
		} else if (newState == ConnectionState.LOST) {
			if (log.isDebugEnabled()) {
				log.debug("【业务中台框架】ZK客户端和服务断开，准备重启连接...");
			}
			// Runs on Curator's event thread, so reinit blocks further state callbacks until it
			// returns.
			BmgZKFactory.getInstance().reinit();
			if (log.isDebugEnabled()) {
				log.debug("【业务中台框架】ZK客户端和服务端连接完毕");
			}
		}
	}
}
