/*
 * Contract for watching children of catalog nodes, stopping every watch, and reopening them.
 */
package com.ai.bmg.zk.api;

/**
 * 定制点节点监控：startMonitor监听目录根节点下的node，refreshMonitor关闭全部监听，
 * reStartMonitor重新打开已启动的监听。
 */
public interface ZkClientMonitor {
	
	public void startMonitor(String node) throws Exception;
	
	public void reStartMonitor() throws Exception;
	
	public void refreshMonitor() throws Exception;
}
