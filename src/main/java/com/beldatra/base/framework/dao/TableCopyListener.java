package com.beldatra.base.framework.dao;

/**
 * 表复制过程的监听接口.
 * 
 */
public interface TableCopyListener {
  /**
   * 复制开始准备：在真正执行任务前触发本事件.
   * 
   * @param source 事件来源的表复制器
   */
  public void tableCopyPrepare(TableCopier source) throws Exception;

  /**
   * 复制任务完成通知.
   * 
   * @param source
   *          事件来源的表复制器
   */
  public void tableCopyDone(TableCopier source);

  /**
   * 复制任务失败通知.
   * 
   * @param source
   *          事件来源的表复制器
   * @param e
   *          失败异常
   */
  public void tableCopyFailed(TableCopier source, Exception e);
}
