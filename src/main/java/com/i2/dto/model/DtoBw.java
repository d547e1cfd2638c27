/*
 * Throttles transfers to the lowest of several bandwidth limits parsed from a comma-separated
 * string. Workers report bytes through update and call bwControl, which sleeps until the bytes
 * counted so far fit the limit, capping each sleep at one second. Every 10 seconds bwControl
 * restarts the count and recomputes the limit. computeBw also picks a per-read chunk size from the
 * limit, which getMaxIO uses to cap reads.
 */
package com.i2.dto.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class DtoBw {
    private String bwStr = "";
    private List<BwItem> list = null;

    /**
     * The window starts at 0, so the first bwControl call finds more than 10 seconds elapsed and
     * starts a fresh window without sleeping.
     */
    private volatile long startInMillis = 0;
    private final AtomicLong readInByes = new AtomicLong(0);
    /**
     * Stays at Long.MAX_VALUE when no limit string is given, so bwControl never sleeps.
     */
    private volatile long bw = Long.MAX_VALUE;
    private volatile int maxIO = 512 * 128;
    
    public DtoBw(String bwStr){
        if(bwStr == null || bwStr.isEmpty()){
            return;
        }
        this.bwStr = bwStr;
        String[] theList = this.bwStr.split(",");
        list = new ArrayList<>(theList.length);
        for(String s : theList){
            list.add(new BwItem(s));
        }
        computeBw();
    }
    
    public synchronized void bwControl() throws InterruptedException{

        long timeInterval = 0;
        long computedInterval = 0;
        timeInterval = Instant.now().toEpochMilli() - startInMillis;
        computedInterval = 10000;
        // The time the counted bytes should take: 500000 bytes at a limit of 100000 gives 5000 ms.
        // A limit of 0 keeps 10000 ms, so each call sleeps.
        if(bw > 0){
            computedInterval = (readInByes.get()*1000)/bw;
        }
        if(computedInterval > timeInterval){
            // If 2000 ms have passed the gap is 3000 ms, but one call sleeps at most 1000 ms;
            // later calls sleep for the rest.
            long timeout = ( computedInterval - timeInterval > 1000) ? 1000: computedInterval - timeInterval;
            long startTime = Instant.now().toEpochMilli();
            // The loop sleeps again for any time left, so the full timeout passes even if a sleep
            // returns early.
            while((Instant.now().toEpochMilli() - startTime) < timeout){
                TimeUnit.MILLISECONDS.sleep(timeout - (Instant.now().toEpochMilli() - startTime));
            }
        }
        if(Instant.now().toEpochMilli() - startInMillis >= 10000){
            startInMillis = Instant.now().toEpochMilli();
            readInByes.set(0);
            computeBw();
        }
    }
    
    public void update(long delta){
        readInByes.addAndGet(delta);
    }
    
    public int getMaxIO(int len){
        return (len > maxIO) ? maxIO : len;
    }
    
    public long getBandWith(){
        computeBw();
        return bw;
    }

    @Override
	public String toString(){
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
    
    /**
     * Rereads each item's bandwidth every time, keeping the smallest, so the limit can change
     * between windows.
     */
    private void computeBw(){
        long myBw = Long.MAX_VALUE;
        long tempBw =0;
        if(list != null){
            for(BwItem item :list){
                tempBw = item.getBandwidth();
                if(tempBw < myBw){
                    myBw = tempBw;
                }
            }
        }
        bw = myBw;
        if(bw == 0){
            maxIO = 1;
        }else if(bw <= 10000){
            maxIO = 128;
        }else if(bw <= 20000){
            maxIO = 256;
        }else if(bw <= 50000){
            maxIO = 512;
        }else if(bw <= 100000){
            maxIO = 1024;
        }else if(bw <= 200000){
            maxIO = 2048;
        }else if(bw <= 2000000){
            // For example, a limit of 1000000 gives (1000000/200000)*4096 = 20480 bytes. All
            // limits in the last two tiers fit in an int, so the cast keeps the value.
            maxIO = ((int)bw/200000) * 4096;
        }else if(bw <= 8000000){
            maxIO = ((int)bw/400000) * 4096;
        }else{
            maxIO = Integer.MAX_VALUE;
        }
    }
}
