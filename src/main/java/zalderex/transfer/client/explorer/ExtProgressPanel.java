/*
 * Extends ProgressPanel so that a transfer of TFile objects precomputes, for the overall progress
 * bar, each file's share of 100 percent and each file's size. Any other list goes to the parent
 * unchanged. The parent's done label is copied at construction, restored at every trigger and
 * start, and cleared after a failure, so a failed transfer does not show the done text until the
 * next transfer begins.
 */
package zalderex.transfer.client.explorer;

import java.util.List;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.explorer.core.TFile;
import zalderex.transfer.client.mdesign.ProgressPanel;
import zalderex.transfer.client.util.Conf;

public class ExtProgressPanel extends ProgressPanel
{
	/**
	 * Copy of the parent's done label taken in the constructor, used to restore it after
	 * transferFailed sets it to null.
	 */
	private String _uploadDoneLabel = null;
	
	public ExtProgressPanel(Conf cnf)
	{
		super(cnf);
		
		_uploadDoneLabel = super.uploadDoneLabel;
	}
	
	/**
	 * Method invoked when a transfer is triggered.
	 * It gives the user information about the progress of the transfer
	 * @param list Objects to be transferred
	 * @param mode ID used for identification the type of transfer triggered.
	 */
	public void transferTriggered(List list, int mode)
	{
		// Resetting the label text
		super.uploadDoneLabel = _uploadDoneLabel;
		
		// Lists of TFile objects are handled here
		if(list!=null && list.size()>0)
		{
			// Only the first element's type decides the branch. In the sized case below, entries
			// that are not TFile objects are skipped, which leaves their trailing slots at zero.
			Object source = list.get(0);
			if(source instanceof TFile)
			{
				amount = list.size();
				remaining = amount;
				fchunkid = 1;
				
				if(getOverallProgressBar()!=null)
				{
					int size = list.size();   			
					fcurrentname = null;  			
					oindex = 0;    			
					osum = 0;    			
					indexes = new float[size];
					
					// Percentages case
					if(this.overallOption!=null && this.overallOption.equalsIgnoreCase("fileratio"))
					{
						// Now, divide the process of each file so
						// that every file corresponds the same
						// length in percentages (1/n)*100 being n
						// the total number of files to be transferred.
						
						float osum2 = 0;
						
						// Each file gets 100/n percent, and the last one gets whatever remains, so
						// the shares add up to exactly 100. For n=3 that gives 33.333, 33.333 and
						// 33.334.
						for(int i=0; i<size; ++i)
						{
							if(i==indexes.length-1)
								indexes[i] = 100-osum2;
							else
							{
								indexes[i] = (100f/indexes.length);
								osum2 += indexes[i];
							}
						}
					}
					// Size-based case
					else
					{
						float total = 0;
						
						// Now set the sum of all files to be transferred
						for(Object obj: list)
						{
							if(obj instanceof TFile)
							{
								indexes[oindex] = ((TFile)obj).getSize();
								total += indexes[oindex];
								++oindex;
							}
						}
						
						// Sizes 100 and 300 give a total of 400, so the first file gets 25 and the
						// last gets 100-25=75. When the total is 0, the raw sizes, all zero, stay
						// in the slots.
						if(total>0)
						{
							float osum2 = 0;
							
							// Now perform the normalization of each file
							// corresponding to the basis of the total
							// sum of all files:
							for(int i=0; i<indexes.length; i++)
							{
								if(i==indexes.length-1)
									indexes[i] = 100-osum2;
								else
								{
									indexes[i] = (indexes[i]*100)/total;
									osum2 += indexes[i];
								}
							}
						}
					}
					
					// oindex served as the fill cursor above and is reset here before the transfer
					// starts.
					oindex = -1;

					// File sizes are stored in list order and the cursor is rewound to 0, ready
					// for the first file.
					fsizes = new long[size];
					fsizeindex = 0;	
					
					// Store the size of each file to be transferred
					for(Object obj: list)
					{
						if(obj instanceof TFile)
						{
							fsizes[fsizeindex++] = ((TFile)obj).getSize();
						}
					}
					
					fsizeindex = 0;	
				}
				
			}
			// Not a list of TFile objects
			else
			{
				super.transferTriggered(list, mode);
			}
		}
		// Null or empty list
		else
		{
			super.transferTriggered(list, mode);
		}
		
		// Back to determinate mode.
		getFileProgressBar().setIndeterminate(false);
		
	}
	
	/**
	 * Method invoked when a transfer (upload/download) is started.<br>
	 * (Used to display useful information messages)
	 * @param source Object to be transferred.
	 * @param totalBytes size of the transfer, passed on to the parent panel
	 */
	public void transferStarted(Object source, long totalBytes)
	{
		// Resetting the label text
		super.uploadDoneLabel = _uploadDoneLabel;
		
		// The restored label lets a transfer that follows a failure show the done text again.
		super.transferStarted(source, totalBytes);
	}
	
	/**
	 * Method invoked when the remote server could not process the upload and
	 * the process transfer was halted.
	 * (Used to display useful information messages)
	 * @param e the failure cause
	 */
	public void transferFailed(ClientException e)
	{
		// Showing the message in order to the user knows
		// what happened with the remote server.
		super.transferFailed(e);
		
		// Clear the done label.
		super.uploadDoneLabel = null;
		
	}
}
