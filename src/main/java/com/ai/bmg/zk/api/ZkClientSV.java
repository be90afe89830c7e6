/*
 * Callback through which changes to watched children reach the caller.
 */
package com.ai.bmg.zk.api;

/**
 * 调用方的处理器：被监听节点下的子节点新增或修改时，以子节点名调用handle。
 */
public interface ZkClientSV {
	
	public void handle(String path) throws Exception;
}
