/*
 * Base for device drivers: holds the network number, communication channel, Modbus instance and
 * transport protocol through plain getters and setters. Connecting and the work loop are left to
 * subclasses. Both abstract methods take two output streams and report an OK, ERROR or TIMEOUT
 * Code.
 */
package ru.vellevik.mobile.ttm.devices;

import java.io.OutputStream;

import ru.vellevik.communications.Comm_Basic;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.modbus.Modbus;
import ru.vellevik.modbus.Transport;

public abstract class BasicDevice
{
    public enum Code
    {
        OK,
        ERROR,
        TIMEOUT,
        /**
         * Size is the count of the preceding values (3), not a result.
         */
        Size
    };

    /**
     * Built from the runtime class, so each subclass logs under its own name.
     */
    protected String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    abstract public Code getConnect(OutputStream logos_out, OutputStream logos_in);
    protected int mNetNum;

    public int getNetNum()
    {
        return mNetNum;
    }

    public void setNetNum(int netNum)
    {
        this.mNetNum = netNum;
    }

    protected Comm_Basic mComm_Basic;

    public Comm_Basic getComm_Basic()
    {
        return mComm_Basic;
    }

    public void setComm_Basic(Comm_Basic mComm_Basic)
    {
        this.mComm_Basic = mComm_Basic;
    }

    protected Modbus mModbus;

    public Modbus getModbus()
    {
        return mModbus;
    }

    public void setModbus(Modbus mModbus)
    {
        this.mModbus = mModbus;
    }

    /**
     * Defaults to Modbus RTU; the other fields start as null or 0 until set.
     */
    protected Transport.Proto mTransportProtocol = Transport.Proto.MODBUS_RTU;

    public Transport.Proto getTransportProtocol()
    {
        return mTransportProtocol;
    }

    public void setTransportProtocol(Transport.Proto transportProtocol)
    {
        this.mTransportProtocol = transportProtocol;
    }
    
    abstract public Code workLoop(OutputStream logos_out, OutputStream logos_in);

}
