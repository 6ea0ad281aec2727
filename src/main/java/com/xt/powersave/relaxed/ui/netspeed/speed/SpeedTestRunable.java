/*
 * Measures download throughput by fetching the speed-test URL over a raw socket with a
 * hand-written HTTP GET, up to three times per run. Each download reads the response in 10 KB
 * chunks and groups them into samples. It writes the byte total, per-sample bytes and durations,
 * the latest speed and the average into the shared NetworkSpeedInfo, which another thread polls
 * through getNetworkSpeedInfo. The finish flag is set by time and size limits and cancel is set
 * through cancel(); either one stops both the outer loop and the read loop.
 */
package com.xt.powersave.relaxed.ui.netspeed.speed;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class SpeedTestRunable implements Runnable {

    /**
     * Cap on bytes counted across the whole run; passing it marks the test finished.
     */
    private static final long FILE_BYTE_100M = 100 * 1024 * 1024;

    /**
     * Checkpoint size: when the byte count first passes it, a download that took more than 8 s to
     * get there ends the test.
     */
    private static final long FILE_BYTE_4M = 1024 * 1024 * 4;
    /**
     * 测速地址
     * The setting relax.speed.url, read when the runnable is made; by default a public download.
     */
    private final String URL = getSpeedUrl();

    private static final String TAG = SpeedTestRunable.class.getSimpleName();

    private boolean cancel;

    private boolean finish;

    private int downloadFileTimes = 3;

    private NetworkSpeedInfo networkSpeedInfo = new NetworkSpeedInfo();

    /**
     * The speed-test download URL: the setting relax.speed.url, by default a large public file.
     */
    static String getSpeedUrl() {
        return System.getProperty("relax.speed.url", "http://static.iqiyi.com/ext/common/IQIYIsetup_appstore.exe");
    }

    public NetworkSpeedInfo getNetworkSpeedInfo() {
        return networkSpeedInfo;
    }

    public void cancel(boolean isCancel) {
        cancel = isCancel;
    }

    @Override
    public void run() {
        // Resets the shared counters and both flags so a rerun starts from zero; hadFinishedBytes
        // then grows across all downloads of this run, while startTime restarts for each download.
        networkSpeedInfo.clear();
        cancel = false;
        finish = false;
        for (int i = 0; i < downloadFileTimes; i++) {
            if (cancel || finish) {
                break;
            }
            //下载文件
            downloadFile();
        }
    }

    private void downloadFile() {
        BufferedWriter out = null;
        InputStream in = null;
        Socket socket = null;
        try {
            if (TextUtils.isEmpty(URL)) {
                return;
            }
            String strUrl = URL;
            URL url = new URL(strUrl);
            String host = url.getHost();
            // Uses the URL's explicit port, or the scheme default when getPort returns -1.
            InetSocketAddress inetAddress = new InetSocketAddress(host, url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
            socket = new Socket();
            // Connect and read both time out after 5 s; a stalled read throws, is caught below,
            // and ends only this download.
            socket.connect(inetAddress, 5 * 1000);
            socket.setReceiveBufferSize(4000 * 1024);
            socket.setSoTimeout(5 * 1000);
            OutputStreamWriter writer = new OutputStreamWriter(socket.getOutputStream());
            out = new BufferedWriter(writer);
            out.write("GET " + strUrl + " HTTP/1.1\r\n");
            out.write("Host: " + host + "\r\n");
            out.write("Connection: close \r\n");


            out.write("User-Agent: Mozilla/5.0 (Windows NT 6.3; rv:36.0) Gecko/20100101 Firefox/36.0 \r\n");

            out.write("\r\n");
            out.flush();

            in = socket.getInputStream();
            long tmpStartTime = System.currentTimeMillis();
            long startTime = tmpStartTime;
            long endTime = 0;
            int totalCount = 0;
            long tmpCount = 0;
            long avgTmpSpeed = 0;
            byte[] buf = new byte[10 * 1024];
            int reads = 0;
            boolean checked4M = false;
            while (((reads = in.read(buf)) != -1) && !cancel && !finish) {
                endTime = System.currentTimeMillis();
                totalCount++;
                tmpCount += reads;
                networkSpeedInfo.hadFinishedBytes += reads;
                // A sample closes after 100 KB or more than 20 reads. Speed is in KB/s: 102400
                // bytes over 50 ms gives 102400*1000/(50*1024) = 2000.
                if (tmpCount >= 100 * 1024
                        || totalCount > 20) {
                    long tmpDiffTime = endTime - tmpStartTime;
                    if (tmpDiffTime > 0) {
                        networkSpeedInfo.tmpBytesList.add(tmpCount);
                        networkSpeedInfo.tmpDurList.add(tmpDiffTime);
                        // avgTmpSpeed holds the last accepted sample's duration, not a speed. A
                        // sample updates speed only if it took at least a tenth of that: after a
                        // 50 ms sample, a 4 ms one is still added to the lists but not shown.
                        if (avgTmpSpeed <= 0 || tmpDiffTime >= (avgTmpSpeed / 10)) {
                            avgTmpSpeed = tmpDiffTime;
                            networkSpeedInfo.speed = (tmpCount * 1000) / (tmpDiffTime * 1024);
                        }
                    }
                    tmpStartTime = endTime;
                    totalCount = 0;
                    tmpCount = 0;
                }
                if (!checked4M) {
                    if (networkSpeedInfo.hadFinishedBytes > FILE_BYTE_4M) {
                        // Seconds are truncated, so > 8 means at least 9 s; checked4M makes this
                        // check happen once per download.
                        if (((endTime - startTime) / 1000) > 8) {
                            finish = true;
                            break;
                        }
                        checked4M = true;
                    }
                }
                // Stops after 100 MB in the run or at least 11 s of this download, since truncated
                // seconds must exceed 10.
                if (networkSpeedInfo.hadFinishedBytes > FILE_BYTE_100M
                        || ((endTime - startTime) / 1000) > 10) {
                    finish = true;
                } else if (cancel) {
                    break;
                }
            }
            endTime = System.currentTimeMillis();
            // With under 1 KB or no elapsed time, avgSpeed is left unchanged; a getAvgSpeed result
            // of -1 does the same.
            if ((networkSpeedInfo.hadFinishedBytes < 1024)
                    || (endTime - startTime <= 0)) {
                return;
            }
            long avgSpeed = networkSpeedInfo.getAvgSpeed();
            if (avgSpeed != -1) {
                networkSpeedInfo.avgSpeed = avgSpeed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
