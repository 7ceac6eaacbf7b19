package com.torvodor.renderer.presentation;

/**
* This class holds the sharpening presentation attributes 
*/
public class Sharpen extends IPSAttribute
{
	/** The type of sharpening desired by the user **/
	private PresentationState.SharpenAmount itsSharpenAmount = PresentationState.SharpenAmount.NONE;

	/** number of rows in the kernel */
	private int itsKernelRows = -1;
	/** number of columns in the kernel */
	private int itsKernelCols = -1;
	/** kernel for sharpening filters */
	private float[] itsKernel = null;
	
	/* Predefined sharpening masks to be used to sharpen the image. Note that these are centrosymetric (NxN) matrices */ 
	private static final float[] KERNEL_SHARPEN_MAXIMUM = {-1, -1, -1, -1, -1,-1, -1, -1, -1, -1,-1, -1, 25, -1, -1,-1, -1, -1, -1, -1,-1, -1, -1, -1, -1};
	/**
	 * Each kernel's weights sum to 1, e.g. MEDIUM is 8 × -1 + 9 and MAXIMUM is 24 × -1 + 25, so
	 * flat regions keep their brightness.
	 */
	private static final float[] KERNEL_SHARPEN_MEDIUM = {-1, -1, -1, -1, 9,-1, -1, -1, -1};
	private static final float[] KERNEL_SHARPEN_MINIMUM = {0, -1, 0, -1, 5,-1, 0, -1, 0};		
	/**
	 * 24 × -0.04167 + 2 ≈ 1, giving the mildest boost of the set.
	 */
	private static final float[] KERNEL_SHARPEN_VERY_LOW = {
		-0.04167F, -0.04167F,  -0.04167F,  -0.04167F,  -0.04167F, 
		-0.04167F, -0.04167F,  -0.04167F,  -0.04167F,  -0.04167F,
		-0.04167F, -0.04167F,   2,         -0.04167F,  -0.04167F,
		-0.04167F, -0.04167F,  -0.04167F,  -0.04167F,  -0.04167F,
		-0.04167F, -0.04167F,  -0.04167F,  -0.04167F,  -0.04167F
	};

        /**
	 * Default constructor
	 */
	public Sharpen()
	{
		itsSharpenAmount = PresentationState.SharpenAmount.NONE;
	}
	
	/** 
	 * Copy constructor 
	 * @param theAttributeToCopy the sharpen to copy
	 */
	public Sharpen(Sharpen theAttributeToCopy)
	{
		// Only the amount is copied and the kernel is rebuilt from it. A CUSTOM source therefore
		// yields a null kernel, and a null or uninitialized source leaves NONE.
		if (theAttributeToCopy != null && theAttributeToCopy.isInitialized())
		{			
			setSharpen(theAttributeToCopy.getSharpen());
		}
	}
	
	/**
	 * @param theSharpenAmount Sharpen amount selected by user
	 */
	public synchronized void setSharpen(PresentationState.SharpenAmount theSharpenAmount)
	{
		synchronized (this)
		{		    	
			itsSharpenAmount = theSharpenAmount;
			updateKernel(itsSharpenAmount);
		}
		
		notifyListeners();
	}

	/**
	 * @return the selected amount
	 */
	public synchronized PresentationState.SharpenAmount getSharpen()
	{
		return itsSharpenAmount;
	}	
	
	/**
	 * Get the type of sharpening desired by the user
     * @return Sharpening amount
	 */
	public synchronized int getSharpenAmount()
	{
		// Ordinal depends on the enum's declaration order; reordering the constants changes this
		// value.
		return itsSharpenAmount.ordinal();
	}
	
	/**
	 * @return the event tag that uniquely identifies this object to the 
	 *         history manager
	 */
	@Override
	public String getEventTag()
	{
		return "Sharpen";
	}

    /**
     * Get the number of rows in the kernel
     * @return rows
     */
    public synchronized int getKernelRows()
    {
        return itsKernelRows;
    }
    
    /**
     * Get the number of columns in the kernel
     * @return columns
     */
    public synchronized int getKernelCols()
    {
        return itsKernelCols;
    }
    
    /**
     * Get the kernel
     * @return kernel
     */
    public synchronized float[] getKernel()
    {
        return itsKernel;
    }

    /**
     * This method is used to set a custom kernel as opposed to using one of the predefined kernels.
     * Only applied when the sharpen amount is CUSTOM.
     * @param theKernel kernel to use
     * @param theRows number of rows
     * @param theColumns number of columns in the kernel
     */
    public synchronized void setKernel(float[] theKernel, int theRows, int theColumns)
    {
        // Ignored unless the amount is already CUSTOM. Call setSharpen(CUSTOM) first, because that
        // call resets the kernel to null.
        if (itsSharpenAmount == PresentationState.SharpenAmount.CUSTOM)
        {
            itsKernel = theKernel;
            itsKernelRows = theRows;
            itsKernelCols = theColumns;
            notifyListeners();
        }
    }
    
	/**
	 * A null kernel with -1 rows and columns means no sharpening; CUSTOM falls into the default
	 * branch and is cleared too.
	 */
	private void updateKernel(PresentationState.SharpenAmount theSharpenAmount)
	{
		switch (theSharpenAmount)
		{
			case MAXIMUM:
			{
				itsKernel = KERNEL_SHARPEN_MAXIMUM;
				itsKernelCols = 5;
				itsKernelRows = 5;
			}
			break;
			case MINIMUM:
			{
				itsKernel = KERNEL_SHARPEN_MINIMUM;
				itsKernelCols = 3;
				itsKernelRows = 3;
			}
			break;
			case MEDIUM:
			{
				itsKernel = KERNEL_SHARPEN_MEDIUM;
				itsKernelCols = 3;
				itsKernelRows = 3;
			}
			break;
			case VERY_LOW:
			{
				itsKernel = KERNEL_SHARPEN_VERY_LOW;
				itsKernelCols = 5;
				itsKernelRows = 5;
			}
			break;
			case NONE:
			default:
			{
				itsKernel = null;
				itsKernelCols = -1;
				itsKernelRows = -1;
			}
		}
	}
}
