package com.zalrira.watcher3d;

import java.util.ArrayList;
import java.util.List;

/**
 * 监听列表
 * @param <L> 泛型
 */
class ListenerList<L> {

    /**
     * There is no locking, so add, remove and fireEvent must all run on the same thread.
     */
    private List<L> myListenerList = new ArrayList<>();

    /**
     * 添加监听器
     * @param l 监听器
     */
    public void add(L l) {
        myListenerList.add(l);
    }

    /**
     * 触发监听器
     * @param ev 回调函数对象
     */
    public void fireEvent(FireHandler<L> ev) {
        // 故意将列表内容复制一份，以免在发射过程中引入新的监听器或删除旧监听器可能触发的问题
        List<L> copied = new ArrayList<>(myListenerList);
        // 遍历该列表
        for (L l : copied) {
            // Listeners added or removed inside a callback take effect only from the next
            // fireEvent.
            ev.fireEvent(l);
        }
    }

    /**
     * 删除监听
     * @param l 监听器
     */
    public void remove(L l) {
        // Removes only the first equal entry, because add accepts duplicates.
        myListenerList.remove(l);
    }

    /**
     * 获得监听列表
     * @return 列表
     */
    public List<L> getListenerList() {
        // Returns the live list, not a copy, so changes through it affect later fires.
        return myListenerList;
    }

    /**
     * 回调接口
     * @param <L>   泛型
     */
    public interface FireHandler<L> {
        /**
         * 触发事件
         * @param l 监听器
         */
        void fireEvent(L l);
    }
}
