/*
 * Decodes a running speed and cadence measurement, or builds one from a reception time and chained
 * setters. Parsing reads a one-byte flag, then speed and cadence, which are always present, then
 * stride length and total distance only when their flag bits are set. Every getter and setter is
 * synchronized on the packet, and each setter also marks its value present.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;

public class RSCM_Packet extends Packet
{
     /**
      * Each value pairs with a has flag, because a zero value alone cannot tell an absent field
      * from a measured zero.
      */
     private boolean  hasInstantaneousStrideLength;
     private boolean  hasTotalDistance;
     private int      instantaneousCadenceRpm;
     private double   instantaneousSpeedMps;
     private double   instantaneousStrideLengthMeters;
     private boolean  isRunning;
     private long     totalDistance_1_10m;
     
     private boolean  hasInstantaneousCadence;
     private boolean  hasInstantaneousSpeed;
     private boolean  hasIsRunning;

    public RSCM_Packet(byte[] pData) 
    {
        super(Packet.Type.RSCM_Packet);

        int ucDataIndex = 0;
        
        final int usFlags = Decode.uint8(pData[ucDataIndex++]);

        hasInstantaneousStrideLength = (usFlags & 0x0001) > 0;
        hasTotalDistance = (usFlags & 0x0002) > 0;
        // Bit 2 carries the running state itself rather than a presence bit, so hasIsRunning is
        // set true on every parse.
        isRunning = (usFlags & 0x0004) > 0;
        hasIsRunning = true;
        
        final int instantaneousSpeed_1_256mps = Decode.uint16(pData[ucDataIndex++], pData[ucDataIndex++]);
        // Speed arrives in units of 1/256 m/s: a raw 768 gives 3.0 m/s.
        instantaneousSpeedMps = instantaneousSpeed_1_256mps / 256.0;
        hasInstantaneousSpeed = true;
                
        // Cadence is one unsigned byte, so it ranges from 0 to 255 rpm.
        instantaneousCadenceRpm = Decode.uint8(pData[ucDataIndex++]);
        hasInstantaneousCadence = true;
        
        if (hasInstantaneousStrideLength)
        {
            final int instantaneousStrideLength_1_100m = Decode.uint16(pData[ucDataIndex++], pData[ucDataIndex++]);
            // Stride arrives in centimeters: a raw 125 gives 1.25 m.
            instantaneousStrideLengthMeters = instantaneousStrideLength_1_100m / 100.0;
        }
            
        if (hasTotalDistance)
        {
            // Kept in tenth-meter units as decoded; unlike speed and stride, no scaling is
            // applied.
            totalDistance_1_10m = Decode.uint32(pData[ucDataIndex++], pData[ucDataIndex++], pData[ucDataIndex++], pData[ucDataIndex++]);
        }
    }
    
    /**
     * All has flags start false, so a packet built this way reports no values until its setters
     * run.
     */
    public RSCM_Packet(long receptionTimeMsSinceRef) 
    {
        super(Packet.Type.RSCM_Packet, receptionTimeMsSinceRef);
    }

    public synchronized int getInstantaneousCadenceRpm() 
    {
        return instantaneousCadenceRpm;
    }

    public synchronized double getInstantaneousSpeedMps() 
    {
        return instantaneousSpeedMps;
    }

    public synchronized double getInstantaneousStrideLengthMeters() 
    {
        return instantaneousStrideLengthMeters;
    }
    
    public synchronized long getTotalDistance_1_10m() 
    {
        return totalDistance_1_10m;
    }
    
    
    public synchronized boolean hasInstantaneousCadence()
    {
        return hasInstantaneousCadence;
    }

    public synchronized boolean hasInstantaneousSpeed()
    {
        return hasInstantaneousSpeed;
    }
    
    public synchronized boolean hasInstantaneousStrideLength()
    {
        return hasInstantaneousStrideLength;
    }
    
    public synchronized boolean hasIsRunning()
    {
        return hasIsRunning;
    }
    
    public synchronized boolean hasTotalDistance() 
    {
        return hasTotalDistance;
    }

    public synchronized boolean isRunning()
    {
        return isRunning;
    }
    
    /**
     * Setters return this so calls can be chained on a newly built packet.
     */
    public synchronized RSCM_Packet setInstantaneousCadenceRpm(int instantaneousCadenceRpm) 
    {
        this.instantaneousCadenceRpm = instantaneousCadenceRpm;
        hasInstantaneousCadence = true;
        return this;
    }
    
    public synchronized RSCM_Packet setinstantaneousSpeedMps(double instantaneousSpeedMps)
    {
        this.instantaneousSpeedMps = instantaneousSpeedMps;
        hasInstantaneousSpeed = true;
        return this;
    }

    public synchronized RSCM_Packet setInstantaneousStrideLengthMeters(double instantaneousStrideLengthMeters) 
    {
        this.instantaneousStrideLengthMeters = instantaneousStrideLengthMeters;
        hasInstantaneousStrideLength = true;
        return this;
    }

    public synchronized RSCM_Packet setIsRunning(boolean isRunning)
    {
        this.isRunning = isRunning;
        hasIsRunning = true;
        return this;
    }

    public synchronized RSCM_Packet setTotalDistance_1_10m(long totalDistance_1_10m)
    {
        this.totalDistance_1_10m = totalDistance_1_10m;
        hasTotalDistance = true;
        return this;
    }

    @Override
    public String toString()
    {
        return "RSCM_Packet [hasInstantaneousStrideLength=" + hasInstantaneousStrideLength + ", hasTotalDistance=" 
            + hasTotalDistance + ", instantaneousCadenceRpm=" + instantaneousCadenceRpm
            + ", instantaneousSpeedMps=" + instantaneousSpeedMps + ", instantaneousStrideLengthMeters=" 
            + instantaneousStrideLengthMeters + ", isRunning=" + isRunning + ", totalDistance_1_10m=" 
            + totalDistance_1_10m + "]";
    }
}
