package cn.galvilio.icdevicemanager.manager.err;

/**
 * 未捕获异常处理
 */
public interface ICUncaughtExceptionHandler extends Thread.UncaughtExceptionHandler {
}
