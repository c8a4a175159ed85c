/*
 * Outcomes of write, read and erase operations: success or a failure reason.
 */
package pl.bralefen.ppz.app;

public enum TransferResults {
	WRITE_SUCCESSFUL, WRITE_FAILED_MISSING_DEVICE, 
	READ_SUCCESSFUL, READ_FAILED_WRONG_DEVICE, READ_FAILED_MISSING_DEVICE,
	ERASE_SUCCESSFUL, ERASE_FAILED_MISSING_DEVICE
}
