package net.zenretia.hardware.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortFinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.zenretia.hardware.utils.LogUtils;

/**
 * Owns one serial port and a reader thread that gathers bytes into realReceivedData. Each send's
 * reply is reported once: at 7 bytes when early reporting is on, or 100 ms after the send.
 */
public class SerialPortUtils {
    private static final String TAG = "SerialPortUtils";
    public boolean serialPortStatus = false;
    public String data_;
    public volatile boolean threadStatus;

    // 串口对象
    public SerialPort serialPort = null;
    // 输入流
    public InputStream inputStream = null;
    // 输出流
    public OutputStream outputStream = null;

    /**
     * Each name is prefixed with /dev/ so it can be passed to openSerialPort as a path.
     */
    public static String[] getAllDevices() {
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        String[] devices = serialPortFinder.getAllDevices();
        for (int i = 0; i < devices.length; i++) {
            devices[i] = "/dev/" + devices[i];
            Log.d(TAG, "No." + (i + 1) + " = " + devices[i]);
        }
        return devices;
    }

    private boolean needReportWhenReceivedMaxLength;

    public void setNeedReportWhenReceivedMaxLength(boolean needReportWhenReceivedMaxLength) {
        this.needReportWhenReceivedMaxLength = needReportWhenReceivedMaxLength;
    }

    /**
     * 通过打开串口
     *
     * @param dev      串口设备
     * @param baudrate 波特率
     */
    public SerialPort openSerialPort(String dev, int baudrate) {
        // On IOException the field is returned as it was, which is null on a first open, and no
        // reader thread starts. threadStatus must be false before the thread starts, because the
        // thread loops only while it is false.
        try {
            // 打开串口对象
            // 参数（文件路径，波特率，标志0）
            serialPort = new SerialPort(new File(dev), baudrate, 0);
            // 串口状态
            serialPortStatus = true;
            // 开启数据监听线程 false
            threadStatus = false;
            // 获取打开的串口中的输入输出流，以便于串口数据的收发
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            // 新建一个接收数据的线程
            new ReadThread().start();
        } catch (IOException ex) {
            Log.e(TAG, "openSerialPort: 打开串口异常：" + ex.toString());
            return serialPort;
        }
        Log.d(TAG, "openSerialPort: 打开串口:" + dev + ", 波特率：" + baudrate);
        // 返回打开的串口对象
        return serialPort;
    }

    /**
     * 关闭串口
     */
    public void closeSerialPort() {
        // The flags are cleared first, so the reader thread stops looping even if a close throws.
        try {
            serialPortStatus = false;
            threadStatus = true;// 线程状态
            // 关闭串口相关的流
            inputStream.close();
            outputStream.close();
            serialPort.close();
        } catch (IOException ex) {
            Log.e(TAG, "closeSerialPort: 关闭串口异常：" + ex.toString());
            return;
        }
        Log.d(TAG, "closeSerialPort: 关闭串口成功");
    }

    /**
     * 发送串口指令
     *
     * @param data 待发送的数据
     */
    public void sendSerialPort(String data) {
        Log.d(TAG, "sendSerialPort: 发送数据");
        // getBytes uses the platform default charset.
        byte[] sendData = data.getBytes();
        /*
         * 将字符串数据转换为字节数组，因为串口数据发送和接收都是通过字节
         * 实际上采用的字符串可以最终会转换成字节传输，这边直接转成字节
         * */
        sendSerialPort(sendData);


    }

    public void sendSerialPort(byte[] sendData) {
        try {
            data_ = new String(sendData);

            if (sendData.length > 0) {
                // The buffer and the reported flag are reset and the 100 ms timer is armed before
                // the write, in place of an earlier send's timer. This way a quick reply is
                // gathered from offset 0 and still gets reported.
                synchronized (this) {
                    realSize = 0;

                    readHandler.removeMessages(0);
                    readHandler.sendEmptyMessageDelayed(0, 100);
                    isReceived = false;
                }

                outputStream.write(sendData);
                outputStream.flush();
            }

        } catch (IOException ex) {
            Log.e(TAG, "sendSerialPort: 串口数据发送失败：" + ex.toString());
        }
    }


    // 接收并合成的数据
    byte[] realReceivedData = new byte[2048];
    private int realSize = 0;
    // 本次接收的数据是否已上报
    private boolean isReceived;

    // 发送后延时上报已接收到的数据
    private Handler readHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            reportReceivedData();
        }
    };

    /**
     * Reports at most once per send and never reports an empty buffer. The pending timer is
     * removed so it does not fire again. It runs on the handler's thread only, and holds the lock
     * that the reader thread takes to add bytes.
     */
    private synchronized void reportReceivedData() {
        if (isReceived || realSize == 0) {
            return;
        }

        readHandler.removeMessages(0);

        // The listener gets the shared buffer. Only the first size bytes belong to this reply, and
        // the next reply overwrites them.
        onDataReceiveListener.onDataReceive(realReceivedData, realSize);
        realSize = 0;

        isReceived = true;
    }


    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            // 串口关闭前持续读取
            while (!threadStatus) {
                // 准备一个缓冲区来存储从串口中读到的数据
                byte[] buffer = new byte[2048];
                try {
                    // 调用串口输入流读方法进行数据读取
                    int size = inputStream.read(buffer);
                    if (size < 0) {
                        // 串口已到流末尾，结束读取
                        return;
                    }
                    if (size > 0) {
                        synchronized (SerialPortUtils.this) {
                            // 超出缓冲区剩余空间的数据不再合成
                            int copySize = Math.min(size, realReceivedData.length - realSize);
                            if (copySize > 0) {
                                System.arraycopy(buffer, 0, realReceivedData, realSize, copySize);
                                realSize += copySize;
                            }

                            // Bytes arriving after an early report are never reported. The next
                            // send discards them by resetting realSize.
                            if (realSize >= 7 && needReportWhenReceivedMaxLength) {
                                // 已达到最大长度，立即上报（在 handler 的线程上）
                                readHandler.sendEmptyMessage(0);
                            }
                        }
                    }

                } catch (IOException ex) {
                    // A read error means the port failed or was closed, so the thread ends.
                    LogUtils.e(TAG, "run: 数据读取异常：" + ex.toString());
                    return;
                }
            }
        }
    }

    // 定义串口接收后处理数据的接口
    public interface OnDataReceiveListener {
        void onDataReceive(byte[] buffer, int size);
    }

    // 串口数据监听回调方法的引用
    public OnDataReceiveListener onDataReceiveListener = null;

    public void setOnDataReceiveListener(OnDataReceiveListener dataReceiveListener) {
        onDataReceiveListener = dataReceiveListener;
    }

}
