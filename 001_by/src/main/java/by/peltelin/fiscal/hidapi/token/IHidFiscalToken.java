/*
 * Declares the operations a fiscal token offers on top of the inherited queue operations: PIN
 * authorization, attribute and certificate queries, opening and closing shifts, building and
 * signing cheques, balances, reports, currency rates, cancellations, corrections, time
 * synchronisation and closing. Every method declares IOException, FiscalTokenException and
 * DeviceNotConnectedException, so a caller can handle a lost device and a token-reported error
 * apart from plain I/O failures.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.token.param.BinaryAmount;
import by.peltelin.fiscal.hidapi.token.param.BinaryCurrencyRate;
import by.peltelin.fiscal.hidapi.token.param.CancellationParam;
import by.peltelin.fiscal.hidapi.token.param.DeviceAttributes;
import by.peltelin.fiscal.hidapi.token.param.OpenShiftParam;
import by.peltelin.fiscal.hidapi.token.param.TimeSyncData;

import java.io.IOException;
import java.util.List;

public interface IHidFiscalToken extends IHidFiscalTokenQueue {

	/**
	 * Only authorize adds IncorrectPinException and IllegalMesssageException. The role and PIN are
	 * the same pair that ITokenSession.Authorizible carries.
	 */
	void authorize(int role, String pinCode) throws IOException, FiscalTokenException, DeviceNotConnectedException, IncorrectPinException, IllegalMesssageException;

	DeviceAttributes getAttributes() throws IOException, DeviceNotConnectedException, FiscalTokenException;

	void openShift(OpenShiftParam openShiftParam) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	boolean isShiftOpened() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * The header and body calls return nothing, and only addChequeTotals returns bytes. sign takes
	 * a whole cheque array and returns a SignResult.
	 */
	void addChequeHeader(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void addChequeBody(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] addChequeTotals(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	SignResult sign(byte[] cheque) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	long getNextChequeNumber() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	List<BinaryAmount> getBalance() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	List<BinaryAmount> getOutcomeBalance() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] xReport() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] xReportEx() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * Both close variants return an ITokenDocument, which gives the caller an id, document bytes,
	 * a signature and a counter in one object.
	 */
	ITokenDocument closeShift(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	ITokenDocument closeShiftEx(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void setLabel(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] getLastChequeId() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	BinaryCurrencyRate getRate(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void registerSaleCancellation(CancellationParam cancellationParam) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void registerSaleCorrection(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] getCashIn(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	long getSignCounter() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] getCertificate() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void changePin(String pin) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * generateTimeSync produces a TimeSyncData and acceptTimeSync consumes one, so one type
	 * carries both directions.
	 */
	TimeSyncData generateTimeSync() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void acceptTimeSync(TimeSyncData timeSyncData) throws IOException, FiscalTokenException, DeviceNotConnectedException;

	/**
	 * Returns the read-only certificate view that HidFiscalTokenInfo implements.
	 */
	IHidFiscalTokenInfo getTokenInfo() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	byte[] fic() throws IOException, FiscalTokenException, DeviceNotConnectedException;

	void close() throws IOException, FiscalTokenException, DeviceNotConnectedException;

}
