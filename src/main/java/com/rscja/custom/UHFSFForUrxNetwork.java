/*
 * Runs a per-antenna tag check on a networked UHF reader. It saves the current antenna setup and
 * switches every port off. Then, for each saved entry, it turns on that single port, runs a timed
 * inventory, drains late frames after stopping, and records the distinct tags seen. Results come
 * back as one AntInfo per checked port, and the saved setup is written back at the end. The start
 * and stop helpers send protocol frames through the inherited socket manager, and tags are pulled
 * from the shared socket buffer between those two calls.
 */
package com.rscja.custom;

import android.os.SystemClock;
import android.util.Log;

import com.rscja.deviceapi.entity.AntennaState;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.enums.AntennaEnum;
import com.rscja.team.qcom.deviceapi.UHFNetworkReaderBase;
import com.rscja.team.qcom.deviceapi.UHFProtocolParseByJavaQcom;
import com.rscja.utility.TagInfoListUtils;

import java.util.ArrayList;
import java.util.List;

public class UHFSFForUrxNetwork extends UHFNetworkReaderBase {
    /**
     * Singleton protocol helper used here only to build the start frame; the stop frame and
     * start-reply parsing go through the inherited uhfProtocolParse instead.
     */
    UHFProtocolParseByJavaQcom uhfProtocolParseByJava_qcom = UHFProtocolParseByJavaQcom.getInstance();

    /**
     * Steps run in order: power check, send, then reply parse. It returns false without sending
     * when the reader is not powered or the frame cannot be sent; otherwise it returns what
     * parsing the start reply reports.
     */
    private boolean startCheckInventory() {
        if (!isPowerOn()) return false;
        // The start frame is built with a fixed two-byte argument, 0xEE and 0xEE, handed to the
        // protocol helper.
        byte[] sendData = uhfProtocolParseByJava_qcom.getStartInventorySendData(new byte[]{-18 /*0xEE*/, -18 /*0xEE*/});
        if (!super.socketManage.sendData(sendData)) return false;
        return super.uhfProtocolParse.parseStartInventoryTagData(null);
    }

    /**
     * The result of sending the stop frame is ignored too, so callers cannot tell whether the stop
     * reached the reader.
     */
    private synchronized boolean stopCheckInventory() {
        byte[] stopInventorySendData = super.uhfProtocolParse.getStopInventorySendData();
        super.socketManage.sendData(stopInventorySendData);
        // 没处理停止的返回数据,直接返回true
        return true;
    }

    /**
     * tagTimeOut is the inventory window per antenna in milliseconds, timed with elapsedRealtime.
     * circleCount is how many saved entries are checked, starting at index 0, so it must not
     * exceed the saved list's size or get(i) throws. Only entries naming ANT1 to ANT8 yield a
     * result. Example: with a saved list ANT1, ANT2, ANT9 and circleCount 3, the method returns
     * two AntInfo objects.
     */
    public List<AntInfo> checkAntStatus(int tagTimeOut, int circleCount) {
        long checkAntTimeStart = SystemClock.elapsedRealtime();
        List<AntInfo> antInfoList = new ArrayList<>();
        AntennaEnum firstAntenna = AntennaEnum.ANT1;
        firstAntenna.toString();
        // Kept both as the list iterated below and as the setup restored by setANT after the loop.
        List<AntennaState> allAnt = getANT();
        Log.e("TAG", "allAnt： " + allAnt.size());

        // All sixteen ports are switched off first, so each pass below reads only from the single
        // port it enables.
        ArrayList<AntennaState> list = new ArrayList<>();
        list.add(new AntennaState(firstAntenna, false));
        list.add(new AntennaState(AntennaEnum.ANT2, false));
        list.add(new AntennaState(AntennaEnum.ANT3, false));
        list.add(new AntennaState(AntennaEnum.ANT4, false));
        list.add(new AntennaState(AntennaEnum.ANT5, false));
        list.add(new AntennaState(AntennaEnum.ANT6, false));
        list.add(new AntennaState(AntennaEnum.ANT7, false));
        list.add(new AntennaState(AntennaEnum.ANT8, false));
        list.add(new AntennaState(AntennaEnum.ANT9, false));
        list.add(new AntennaState(AntennaEnum.ANT10, false));
        list.add(new AntennaState(AntennaEnum.ANT11, false));
        list.add(new AntennaState(AntennaEnum.ANT12, false));
        list.add(new AntennaState(AntennaEnum.ANT13, false));
        list.add(new AntennaState(AntennaEnum.ANT14, false));
        list.add(new AntennaState(AntennaEnum.ANT15, false));
        list.add(new AntennaState(AntennaEnum.ANT16, false));
        setANT(list);
        Log.e("AntCheck", "关闭天线所用时间： " + (SystemClock.elapsedRealtime() - checkAntTimeStart));
        ArrayList<AntennaState> antennaStates = new ArrayList<>();
        // Each pass takes at least tagTimeOut ms plus up to 300 ms of draining. With tagTimeOut
        // 1000 and circleCount 4, that is 4000 to 5200 ms, plus the time spent setting antennas.
        for (int i = 0; i < circleCount; i++) {
            Log.e("AntCheck", "开启第" + (i+1) + "次for循环");
            long forCaseStart = SystemClock.elapsedRealtime();
            long singleTimeStart = SystemClock.elapsedRealtime();
            AntInfo antInfo = new AntInfo();
            AntennaState antennaState = allAnt.get(i);
            String needOnTheAntName;
            // Only the entry's port name is compared; its saved enabled flag is not consulted, so
            // a port that was off in the saved setup is still checked.
            if (antennaState.getAntennaName().equals(AntennaEnum.ANT1)) {
                needOnTheAntName = AntennaEnum.ANT1.toString();
                antennaStates.add(new AntennaState(AntennaEnum.ANT1, true));
                // A one-entry list enables just this port, and it is cleared right after so the
                // next pass starts from an empty list.
                setANT(antennaStates);
                antennaStates.clear();
            } else if (antennaState.getAntennaName().equals(AntennaEnum.ANT2)) {
                needOnTheAntName = AntennaEnum.ANT2.toString();
                antennaStates.add(new AntennaState(AntennaEnum.ANT2, true));
                setANT(antennaStates);
                antennaStates.clear();
            } else if (antennaState.getAntennaName().equals(AntennaEnum.ANT3)) {
                needOnTheAntName = AntennaEnum.ANT3.toString();
                antennaStates.add(new AntennaState(AntennaEnum.ANT3, true));
                setANT(antennaStates);
                antennaStates.clear();
            } else if (antennaState.getAntennaName().equals(AntennaEnum.ANT4)) {
                needOnTheAntName = AntennaEnum.ANT4.toString();
                antennaStates.add(new AntennaState(AntennaEnum.ANT4, true));
                setANT(antennaStates);
                antennaStates.clear();
            } else if (antennaState.getAntennaName().equals(AntennaEnum.ANT5)) {
                needOnTheAntName = AntennaEnum.ANT5.toString();
                antennaStates.add(new AntennaState(AntennaEnum.ANT5, true));
                setANT(antennaStates);
                antennaStates.clear();
            } else if (antennaState.getAntennaName().equals(AntennaEnum.ANT6)) {
                needOnTheAntName = AntennaEnum.ANT6.toString();
                antennaStates.add(new AntennaState(AntennaEnum.ANT6, true));
                setANT(antennaStates);
                antennaStates.clear();
            } else if (antennaState.getAntennaName().equals(AntennaEnum.ANT7)) {
                needOnTheAntName = AntennaEnum.ANT7.toString();
                antennaStates.add(new AntennaState(AntennaEnum.ANT7, true));
                setANT(antennaStates);
                antennaStates.clear();
            } else {
                // Ports beyond ANT8 skip the whole pass: no inventory runs and no AntInfo is
                // added.
                if (!antennaState.getAntennaName().equals(AntennaEnum.ANT8)) {
                    continue;
                }
                needOnTheAntName = AntennaEnum.ANT8.toString();
                antennaStates.add(new AntennaState(AntennaEnum.ANT8, true));
                setANT(antennaStates);
                antennaStates.clear();
            }
            // Discards anything already buffered so that earlier traffic is not counted for this
            // port.
            super.socketManage.dataBuffer.clear();

            // 第一次完整循环：startCheckInventory() + 停止 + 记录tag
            long bufferClearedTime = SystemClock.elapsedRealtime();
            // The start result is ignored. If the reader is off or the send fails, the loop below
            // still runs for the full window.
            startCheckInventory();
            Log.e("AntCheck", "已设置天线：" + needOnTheAntName + " 并开启盘点");
            long inventoryStartedTime = SystemClock.elapsedRealtime();
            Log.e("AntCheck", "for循环第" + (i+1) + "次startInventoryTag2()消耗时间 " + (inventoryStartedTime - bufferClearedTime));
            long zeroTimeStart = SystemClock.elapsedRealtime();
            ArrayList<UHFTAGInfo> checkAntUhftagInfoList = new ArrayList<>();
            ArrayList checkAnthandlerUhftagInfoList = new ArrayList();
            // Polls until the window ends. A read that yields a tag loops again at once, while an
            // empty read sleeps 5 ms first.
            while (SystemClock.elapsedRealtime() - zeroTimeStart <= tagTimeOut) {
                UHFTAGInfo uhftagInfo = readTagFromBuffer();
                if (uhftagInfo != null) {
                    boolean[] alreadyListed = new boolean[1];
                    // The one-element array is an out-parameter: findTagIndex returns a list
                    // position and flags a tag already present. As a result, each tag is kept once
                    // and inserted at the returned index rather than appended.
                    int index = TagInfoListUtils.findTagIndex(checkAntUhftagInfoList, uhftagInfo, alreadyListed);
                    if (!alreadyListed[0]) {
                        checkAntUhftagInfoList.add(index, uhftagInfo);
                    }
                    continue;
                }
                SystemClock.sleep(5L);
            }
            long stopCallStartTime = SystemClock.elapsedRealtime();
            stopCheckInventory();
            Log.e("AntCheck", "第一次调用停止stopInventory2（）");

            long stopCallEndTime = SystemClock.elapsedRealtime();
            Log.e("AntCheck", "for循环第" + (i+1) + "次stopInventory()消耗时间 " + (stopCallEndTime - stopCallStartTime));

            // 停止后继续读取缓冲区中剩余的标签，最多 300ms，连续 10 次读到空数据则退出
            long drainStartTime = SystemClock.elapsedRealtime();
            long lastTagTime = 0L;
            int emptyCount = 0;
            // Empty reads are counted consecutively, and any tag resets the counter. The tenth
            // empty read in a row breaks before sleeping, so an idle drain ends after nine 5 ms
            // sleeps, about 45 ms plus read time.
            while (SystemClock.elapsedRealtime() - drainStartTime <= 300L) {
                UHFTAGInfo uhftagInfo = readTagFromBuffer();
                if (uhftagInfo != null) {
                    boolean[] alreadyListed = new boolean[1];
                    int index = TagInfoListUtils.findTagIndex(checkAntUhftagInfoList, uhftagInfo, alreadyListed);
                    if (!alreadyListed[0]) {
                        checkAntUhftagInfoList.add(index, uhftagInfo);
                    }
                    Log.e("AntCheck", "缓存数据-----  epc:" + uhftagInfo.getEPC() + " ant:" + uhftagInfo.getAnt());
                    lastTagTime = SystemClock.elapsedRealtime();
                    emptyCount = 0;
                } else {
                    ++emptyCount;
                    androidx.media3.common.audio.d.logError(emptyCount, "盘点到空数据：", "AntCheck");
                    if (emptyCount == 10) {
                        break;
                    }
                    SystemClock.sleep(5L);
                }
                Log.e("AntCheck", "接收缓冲数据时间：" + (SystemClock.elapsedRealtime() - lastTagTime));
            }

            // The list itself is stored, and count is set to its size at this point, after both
            // the timed read and the drain.
            antInfo.setUhftagInfo(checkAntUhftagInfoList);

            antInfo.setAnt(needOnTheAntName);

            antInfo.setCount(checkAntUhftagInfoList.size());
            antInfoList.add(antInfo);
        }
        long backupAntstartTime = SystemClock.elapsedRealtime();
        // Writes back the setup read at the start, so the ports end as they were before the check
        // once every pass has finished.
        setANT(allAnt);
        Log.e("AntCheck", "将天线还原到之前的状态耗时：" + (SystemClock.elapsedRealtime() - backupAntstartTime));
        Log.e("AntCheck", "antInfoList.size()："+antInfoList.size());
        Log.e("AntCheck", "整个函数调用时间：" + (SystemClock.elapsedRealtime() - checkAntTimeStart));
        return antInfoList;
    }

    /**
     * A non-static inner class, so each result keeps a reference to the reader that produced it.
     * ant holds the port name from AntennaEnum.toString(), and count equals the number of distinct
     * tags in the list.
     */
    public class AntInfo {
        String ant;
        int count;
        List<UHFTAGInfo> uhftagInfoList;

        public List<UHFTAGInfo> getUhftagInfo() {
            return uhftagInfoList;
        }

        public void setUhftagInfo(List<UHFTAGInfo> uhftagInfoList) {
            this.uhftagInfoList = uhftagInfoList;
        }

        public String getAnt() {
            return ant;
        }

        public int getCount() {
            return count;
        }

        public void setAnt(String ant) {
            this.ant = ant;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
