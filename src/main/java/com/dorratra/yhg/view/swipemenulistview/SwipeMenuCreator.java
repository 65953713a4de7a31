/*
 * Callback that fills a new, empty SwipeMenu with buttons.
 */
package com.dorratra.yhg.view.swipemenulistview;

/**
 * 为每一行建立侧滑菜单
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
