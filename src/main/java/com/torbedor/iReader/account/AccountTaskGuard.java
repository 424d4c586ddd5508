package com.torbedor.iReader.account;

/**
 * 账户相关任务的有效性标记：newTask 开始新任务，之后 isVaild 判断该任务是否仍有效
 */
public interface AccountTaskGuard {
	void newTask();

	boolean isVaild();
}
