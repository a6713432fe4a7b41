/*
 * Aggregates the device settings block: a common section followed by arrays of discrete inputs,
 * current inputs, current outputs and discrete outputs, each element parsed by its own class.
 * fromBuffer walks them in that fixed order, passing each parser the running cursor and summing
 * the bytes each reports. Size adds the per-element sizes the same way. The software value goes
 * only to the discrete outputs, whose width depends on it, so Size and fromBuffer must get the
 * same value.
 */
package ru.vellevik.mobile.ttm.devices.Adi;

public class Settings
{
    public static final int READ_ADDR = 4 * 16;
	
	public Settings()
	{
		// These nulls are overwritten immediately below; every array is fully populated before the
		// constructor returns, so fromBuffer and Size never meet a null element.
		mCommon      = null;
		mDIInputs    = null;
		mIInputs     = null;
		mIOuputs     = null;
        mDOoutputs   = null;
		
		mCommon      = new Settings_Common();
		
		mDIInputs    = new Settings_DIInput[Settings_DIInput.DIINPUTCNT];
		for (int i = 0; i < mDIInputs.length; i++)
        {
            mDIInputs[i] = new Settings_DIInput();
        }
		
		// Two current inputs, given as a literal count rather than a class constant like the other
		// arrays.
		mIInputs     = new Settings_IInput[2];
		for (int i = 0; i < mIInputs.length; i++)
        {
            mIInputs[i] = new Settings_IInput();
        }
		
		mIOuputs     = new Settings_IOutput[Settings_IOutput.IOUTPUTCNT];
		for (int i = 0; i < mIOuputs.length; i++)
        {
            mIOuputs[i] = new Settings_IOutput();
        }
		
		mDOoutputs  = new Settings_DOutput[Settings_DOutput.DOUTPUTCNT];
		for (int i = 0; i < mDOoutputs.length; i++)
        {
            mDOoutputs[i] = new Settings_DOutput();
        }
    }

    public Settings_Common       mCommon;
    public Settings_DIInput[]    mDIInputs;
    public Settings_IInput[]     mIInputs;
    public Settings_IOutput[]    mIOuputs;
    public Settings_DOutput[]    mDOoutputs;

    public int Size(int software)
    {
        int len = 0;
        len += mCommon.Size();
        for (int i = 0; i < mDIInputs.length; i++)
        {
            len += mDIInputs[i].Size();
        }
        for (int i = 0; i < mIInputs.length; i++)
        {
            len += mIInputs[i].Size();
        }
        for (int i = 0; i < mIOuputs.length; i++)
        {
            len += mIOuputs[i].Size();
        }
        for (int i = 0; i < mDOoutputs.length; i++)
        {
            len += mDOoutputs[i].Size(software);
        }
        return len;
    }

	public int fromBuffer(byte[] buf, int pos, int software)
    {
        int len = 0;
        len += mCommon.fromBuffer(buf, pos);
        // len is still just the common section's size here, so pos lands at the first discrete
        // input.
        pos += len;

        for (int i = 0; i < mDIInputs.length; i++)
        {
            int length = mDIInputs[i].fromBuffer(buf, pos);
            pos          += length;
            len          += length;
        }

        for (int i = 0; i < mIInputs.length; i++)
        {
            int length = mIInputs[i].fromBuffer(buf, pos);
            pos          += length;
            len          += length;
        }

        for (int i = 0; i < mIOuputs.length; i++)
        {
            int length = mIOuputs[i].fromBuffer(buf, pos);
            pos          += length;
            len          += length;
        }

        for (int i = 0; i < mDOoutputs.length; i++)
        {
            int length = mDOoutputs[i].fromBuffer(buf, pos, software);
            pos          += length;
            len          += length;
        }

        return len;
    }
}
