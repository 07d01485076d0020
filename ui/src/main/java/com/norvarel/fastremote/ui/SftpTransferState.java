/*
 * Lists the lifecycle states of a transfer task, each with a localized label from Texts. It also
 * tells which list actions (pause, cancel, resume, retry, delete) a task in that state allows.
 */
package com.norvarel.fastremote.ui;

import com.norvarel.fastremote.i18n.Texts;

/**
 * 传输任务状态。
 */
enum SftpTransferState {
	WAITING(Texts.text("legacy.java.26c8cfcbf763073f")), RUNNING(Texts.text("legacy.java.da7c77fc4e1bc651")), PAUSED(Texts.text("legacy.java.eb0c326b60ae897a")), CANCELLED(
			Texts.text("legacy.java.a37778f17c5f3ee5")), COMPLETED(Texts.text("legacy.java.f28461bb49c85647")), FAILED(Texts.text("legacy.java.28384d7afd2e4fa6"));

	private final String label;

	/**
	 * 创建状态。
	 *
	 * @param label 列表展示文案
	 */
	SftpTransferState(String label) {
		this.label = label;
	}

	/**
	 * 获取用户界面文案。
	 *
	 * @return 列表展示文案
	 */
	String label() {
		return label;
	}

	/**
	 * 判断是否可以暂停。
	 *
	 * @return 仍在排队或执行时允许暂停
	 */
	boolean canPause() {
		return this == WAITING || this == RUNNING;
	}

	/**
	 * 判断是否可以取消。
	 *
	 * @return 排队、执行或暂停时允许取消
	 */
	boolean canCancel() {
		return this == WAITING || this == RUNNING || this == PAUSED;
	}

	/**
	 * 判断是否可以继续。
	 *
	 * @return 暂停状态允许恢复执行
	 */
	boolean canResume() {
		return this == PAUSED;
	}

	/**
	 * 判断是否可以重试。
	 *
	 * @return 完成或失败后允许重新执行
	 */
	boolean canRetry() {
		return this == COMPLETED || this == FAILED;
	}

	/**
	 * 判断是否可从列表删除。
	 *
	 * @return 已停止或收口的任务允许删除
	 */
	boolean canDelete() {
		// RUNNING and WAITING are left out, so a queued or active task must be paused or cancelled
		// before it can be removed from the list.
		return this == PAUSED || this == CANCELLED || this == COMPLETED || this == FAILED;
	}
}
