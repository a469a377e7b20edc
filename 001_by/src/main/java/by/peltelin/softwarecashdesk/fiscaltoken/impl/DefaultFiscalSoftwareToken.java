/*
 * Adapts a USB HID fiscal token to the FiscalSoftwareToken interface, so the cash desk can
 * authenticate, open and close shifts, register cheques, read balances and rates, sign data and
 * exchange documents and tickets with a server. Almost every method calls the shared token object
 * and turns FiscalTokenException into TokenException (keeping its code) and
 * DeviceNotConnectedException into UnpluggedTokenException. Values sent to the device are each
 * written into their own byte array with BinaryWriter, and values read back are decoded with
 * BinaryReader. Registration info read once in the constructor supplies the UNP and cash register
 * id used to check openShift arguments and to fill new cheque headers. Pending documents from the
 * token queue are wrapped with signature and certificate for sending, and accepted tickets remove
 * them again.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.cheque.rest.request.BasicCashDoc;
import by.peltelin.fiscal.cheque.rest.request.CashDoc;
import by.peltelin.fiscal.cheque.rest.request.DocId;
import by.peltelin.fiscal.cheque.rest.request.Signature;
import by.peltelin.fiscal.cheque.rest.request.SignatureType;
import by.peltelin.fiscal.cheque.rest.request.time.TimeSyncRequest;
import by.peltelin.fiscal.cheque.rest.response.Ticket;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.HidFiscalToken;
import by.peltelin.fiscal.hidapi.token.HidFiscalTokenInfo;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.fiscal.hidapi.token.IHidFiscalTokenInfo;
import by.peltelin.fiscal.hidapi.token.IHidFiscalTokenQueue;
import by.peltelin.fiscal.hidapi.token.ITokenDocument;
import by.peltelin.fiscal.hidapi.token.ITokenDocumentTicket;
import by.peltelin.fiscal.hidapi.token.SignResult;
import by.peltelin.fiscal.hidapi.token.param.BinaryAmount;
import by.peltelin.fiscal.hidapi.token.param.BinaryCurrencyRate;
import by.peltelin.fiscal.hidapi.token.param.CancellationParam;
import by.peltelin.fiscal.hidapi.token.param.OpenShiftParam;
import by.peltelin.fiscal.hidapi.token.param.TimeSyncData;
import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.event.SignedEvent;
import by.peltelin.softwarecashdesk.fiscaltoken.Amount;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenAuthorizationException;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenCurrencyRate;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Deposit;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.MoneyBack;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Rollback;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Sale;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Withdraw;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.XReport;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ZReport;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.ChequeWriter;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.DepositChequeWriter;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.DocumentHeader;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.MoneyBackChequeWriter;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.RollbackChequeWriter;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.SaleChequeWriter;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.WithdrawChequeWriter;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary.BinaryReader;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary.BinaryWriter;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.ClientTicketFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.ClientTimeSyncTicketFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenDocumentFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenTimeSyncFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;
import by.peltelin.softwarecashdesk.util.Base64;
import by.peltelin.softwarecashdesk.util.JsonCanonizationRupHelper;
import by.peltelin.softwarecashdesk.util.TokenUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Not public: instances are made elsewhere in this package, and callers see only the
 * FiscalSoftwareToken interface.
 */
final class DefaultFiscalSoftwareToken implements FiscalSoftwareToken {

	/**
	 * Held only so close() can release the HID device after the token session ends.
	 */
	private final HidDevice device;

	/**
	 * Package-visible and not final; the constructor points both this field and tokenQueue at one
	 * HidFiscalToken, so queue and token calls reach the same device object.
	 */
	IHidFiscalToken token;
	IHidFiscalTokenQueue tokenQueue;

	/**
	 * Supplied by the caller and never refreshed; pinCodeAuth and pukCodeAuth take their expected
	 * code lengths from it.
	 */
	private TokenDeviceInfo tokenInfo;
	/**
	 * Snapshot taken in the constructor and never updated, unlike getTokenRegistrationInfo(),
	 * which reads the device again on each call; the UNP and cash register id checks and cheque
	 * headers rely on this snapshot.
	 */
	private by.peltelin.softwarecashdesk.fiscaltoken.TokenRegistrationInfo registrationInfo;

	/**
	 * Talks to the device right away: it creates the token session and reads token info, so a
	 * missing or failing token makes construction throw instead of giving a half-built object.
	 */
	public DefaultFiscalSoftwareToken(HidDevice device, TokenDeviceInfo tokenInfo) throws Exception {
		this.device = device;
		// One object serves both roles because HidFiscalToken implements both IHidFiscalToken and
		// IHidFiscalTokenQueue.
		tokenQueue = token = new HidFiscalToken(device);
		this.tokenInfo = tokenInfo;
		this.registrationInfo = new TokenRegistrationInfo(token.getTokenInfo());
	}

	/**
	 * These static and private helpers only forward to TokenUtil, so their checks, parsing and
	 * error reporting come from there.
	 */
	static void checkAlreadySet(Object obj, String valueName) {
		TokenUtil.checkAlreadySet(obj, valueName);
	}

	static void checkNotNull(Object obj, String argName) {
		TokenUtil.checkNotNull(obj, argName);
	}

	static void checkNotEmpty(List<?> obj, String argName) {
		TokenUtil.checkNotEmpty(obj, argName);
	}

	static String bytesToHex(byte[] in) {
		return TokenUtil.bytesToHex(in);
	}

	private long stringToUnsignedInt(String value, String errInfo) {
		return TokenUtil.stringToUnsignedInt(value, errInfo);
	}

	private void checkUnsignedInt(long val, String errInfo) {
		TokenUtil.checkUnsignedInt(val, errInfo);
	}

	@Override
	public TokenDeviceInfo getDeviceInfo() {
		return tokenInfo;
	}

	@Override
	public TokenRegistrationInfo getTokenRegistrationInfo() throws IOException, UnpluggedTokenException, TokenException {
		// Builds a new wrapper from live device data on each call, so it can differ from the
		// cached registrationInfo if the token was re-registered after construction.
		try {
			return new TokenRegistrationInfo(token.getTokenInfo());
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}

	@Override
	public boolean isShiftOpened() throws IOException, TokenException, UnpluggedTokenException {
		try {
			return token.isShiftOpened();
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}

	@Override
	public int getDocumentsCount() throws IOException, TokenException, UnpluggedTokenException {
		try {
			return token.getDocumentsCount();
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}

	/**
	 * Shared by PIN and PUK login; beyond the usual mapping, both bad-message and wrong-PIN errors
	 * from the crypto layer become TokenAuthorizationException with a fixed prefix before the
	 * original message.
	 */
	private void authorize(int role, String pin) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException {
		try {
			token.authorize(role, pin);
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		} catch (IllegalMesssageException e) {
			throw new TokenAuthorizationException("Ошибка авторизации: " + e.getMessage(), e);
		} catch (IncorrectPinException e) {
			throw new TokenAuthorizationException("Ошибка авторизации: " + e.getMessage(), e);
		}
	}

	@Override
	public void pinCodeAuth(String pinCode) throws IOException, UnpluggedTokenException, TokenException, TokenAuthorizationException {
		// A null code or one of the wrong length is rejected locally, so it never reaches the
		// device; with a configured length of 4, "123" fails here without a device call.
		if (pinCode == null || pinCode.length() != tokenInfo.getPinCodeLength())
			throw new TokenAuthorizationException("Неверное значение пин кода");
		// role 2: user (PIN)
		authorize(2, pinCode);
	}

	@Override
	public void pukCodeAuth(String pukCode) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException {
		// Same local length check as for the PIN, but against the PUK length from tokenInfo.
		if (pukCode == null || pukCode.length() != tokenInfo.getPukCodeLength())
			throw new TokenAuthorizationException("Неверное значение пук кода");
		// role 1: administrator (PUK)
		authorize(1, pukCode);
	}

	@Override
	public void logOut() throws IOException, TokenException, UnpluggedTokenException {
		try {
			// Ends the token session only; unlike close(), the HID device stays open, so later
			// calls can authenticate again.
			token.close();
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}

	@Override
	public void changePinCode(String pinCode) throws TokenException, IOException, UnpluggedTokenException {
		try {
			// The new PIN goes straight to the token, without the null and length check that
			// pinCodeAuth does.
			token.changePin(pinCode);
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}

	@Override
	public void setLabel(String label) throws IOException, UnpluggedTokenException, TokenException {
		if (label == null) {
			throw new IllegalArgumentException("Label can't be null");
		}

		try {
			// String.getBytes() without a charset uses the JVM default encoding, so non-ASCII
			// labels may be stored as different bytes on different platforms.
			this.token.setLabel(label.getBytes());
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}

	@Override
	public void openShift(long unp, long cashRegisterId, Date date, List<TokenCurrencyRate> currencyRates) throws IOException, UnpluggedTokenException, TokenException {
		// Both values must fit the unsigned int range before they are compared or encoded, because
		// each is later written with writeInt.
		checkUnsignedInt(unp, "unp");
		checkUnsignedInt(cashRegisterId, "cashRegisterId");

		// Parsed from the construction-time snapshot, so the arguments are checked against the
		// identity the token had when this object was created.
		long tokenUnp = getTokenUnp();
		long tokenCashRegisterId = getTokenCashRegisterId();

		// A mismatch throws IllegalStateException before any device call, so a shift cannot be
		// opened under another UNP or cash register.
		if (unp != tokenUnp) {
			throw new IllegalStateException("unp does not match token info attribute");
		}

		if (cashRegisterId != tokenCashRegisterId) {
			throw new IllegalStateException("cashRegisterId does not match token info attribute");
		}

		try {
			// A null currencyRates list throws NullPointerException in the loop; an empty list
			// opens the shift with no rates.
			List<BinaryCurrencyRate> binaryCurrencyRates = new ArrayList<BinaryCurrencyRate>();
			for (TokenCurrencyRate currencyRate : currencyRates) {
				// Each field gets its own stream and writer, because BinaryCurrencyRate takes
				// currency, unscaled value, scale and units as four separate byte arrays, not one
				// concatenated buffer.
				ByteArrayOutputStream byteArrayOutputCurrency = new ByteArrayOutputStream();
				ByteArrayOutputStream byteArrayOutputRateUnscaledValue = new ByteArrayOutputStream();
				ByteArrayOutputStream byteArrayOutputRateScale = new ByteArrayOutputStream();
				ByteArrayOutputStream byteArrayOutputRateUnits = new ByteArrayOutputStream();

				BinaryWriter writer = new BinaryWriter(byteArrayOutputCurrency);
				writer.writeCurrency(currencyRate.getCurrency());

				writer = new BinaryWriter(byteArrayOutputRateUnscaledValue);
				writer.writeInt(currencyRate.getUnscaledValue());

				writer = new BinaryWriter(byteArrayOutputRateScale);
				writer.writeInt(currencyRate.getScale());

				writer = new BinaryWriter(byteArrayOutputRateUnits);
				writer.writeInt(currencyRate.getUnits());

				binaryCurrencyRates.add(new BinaryCurrencyRate(byteArrayOutputCurrency.toByteArray(),
						byteArrayOutputRateUnscaledValue.toByteArray(),
						byteArrayOutputRateScale.toByteArray(),
						byteArrayOutputRateUnits.toByteArray()));
			}

			// UNP, cash register id and date are likewise encoded into three independent arrays
			// that OpenShiftParam takes separately.
			ByteArrayOutputStream byteArrayOutputUnpSizeByte = new ByteArrayOutputStream();
			ByteArrayOutputStream byteArrayOutputCashRegisterIdSizeByte = new ByteArrayOutputStream();
			ByteArrayOutputStream byteArrayOutputDateSize = new ByteArrayOutputStream();

			BinaryWriter unpWriter = new BinaryWriter(byteArrayOutputUnpSizeByte);

			unpWriter.writeInt(unp);
			BinaryWriter cashRegisterIdWriter = new BinaryWriter(byteArrayOutputCashRegisterIdSizeByte);
			cashRegisterIdWriter.writeInt(cashRegisterId);
			BinaryWriter dateWriter = new BinaryWriter(byteArrayOutputDateSize);
			dateWriter.writeDate(date);

			token.openShift(new OpenShiftParam(byteArrayOutputUnpSizeByte.toByteArray(), byteArrayOutputCashRegisterIdSizeByte.toByteArray(), byteArrayOutputDateSize.toByteArray(), binaryCurrencyRates));
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}

	@Override
	public TokenCurrencyRate getCurrencyRate(String currency) throws IOException, UnpluggedTokenException, TokenException {
		// Null and "" are rejected before the device is asked; any other code is encoded with
		// writeCurrency and its validity is left to the writer and the token.
		if (currency == null || currency.isEmpty()) {
			throw new IllegalArgumentException("currency can't be empty");
		}
		try {
			ByteArrayOutputStream byteArrayOutputCurrency = new ByteArrayOutputStream();

			BinaryWriter wr = new BinaryWriter(byteArrayOutputCurrency);
			wr.writeCurrency(currency);

			BinaryCurrencyRate binaryCurrencyRate = token.getRate(byteArrayOutputCurrency.toByteArray());

			// Each rate field comes back in its own array, so each gets a fresh reader; scale is
			// read as an int value and narrowed to Java int for TokenCurrencyRate.
			long unscaledValue = new BinaryReader(new ByteArrayInputStream(binaryCurrencyRate.getUnscaledValue())).nextInt();
			long scale = new BinaryReader(new ByteArrayInputStream(binaryCurrencyRate.getScale())).nextInt();
			long units = new BinaryReader(new ByteArrayInputStream(binaryCurrencyRate.getUnits())).nextInt();

			// The currency name is taken from the token's reply, not from the argument, and
			// decoded with the platform default charset.
			return new TokenCurrencyRate(new String(binaryCurrencyRate.getCurrency()), unscaledValue, (int) scale, units);
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}

	@Override
	public ZReport closeShift(Date date) throws IOException, UnpluggedTokenException, TokenException {
		// Exception mapping for the command is done in call().
		return call(new CloseShiftCmd(date));
	}

	@Override
	public String registerCheque(Cheque cheque) throws IOException, UnpluggedTokenException, TokenException {
		// Only cheques built by the create* methods below pass this check, because those return
		// ChequeWriter subclasses bound to this token.
		if (!(cheque instanceof ChequeWriter)) {
			throw new IllegalArgumentException("Invalid cheque");
		}
		// The String that the writer's write() returns is passed back unchanged.
		return ((ChequeWriter) cheque).write();
	}

	// document type codes: 0 sale, 1 deposit, 2 withdraw, 3 money back, 4 rollback

	@Override
	public Deposit createDeposit(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException {
		// Every create* method binds a new writer to the shared token and gives it a header with
		// the document type code and the cash register id parsed from the construction-time
		// snapshot; nothing is sent until the cheque is registered.
		return new DepositChequeWriter(token)
				.addHeader(new DocumentHeader(1, getTokenCashRegisterId(), header));
	}

	@Override
	public Withdraw createWithdraw(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException {
		return new WithdrawChequeWriter(token)
				.addHeader(new DocumentHeader(2, getTokenCashRegisterId(), header));
	}

	@Override
	public Rollback createRollback(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException {
		return new RollbackChequeWriter(token)
				.addHeader(new DocumentHeader(4, getTokenCashRegisterId(), header));
	}

	@Override
	public MoneyBack createMoneyBack(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException {
		return new MoneyBackChequeWriter(token)
				.addHeader(new DocumentHeader(3, getTokenCashRegisterId(), header));
	}

	@Override
	public Sale createSale(Cheque.Header header) throws IOException, UnpluggedTokenException, TokenException {
		return new SaleChequeWriter(token)
				.addHeader(new DocumentHeader(0, getTokenCashRegisterId(), header));
	}

	@Override
	public XReport getXReport() throws IOException, UnpluggedTokenException, TokenException {
		// Like closeShift, runs a command object through call() for exception mapping.
		return call(new XReportCmd());
	}

	@Override
	public Enumeration<FiscalDocument> getFiscalDocuments() throws IOException, UnpluggedTokenException, TokenException {
		try {
			// The whole queue is read into a list before returning, so the Enumeration is a fixed
			// snapshot that later queue changes do not affect.
			List<FiscalDocument> documents = new ArrayList<FiscalDocument>();
			Enumeration<ITokenDocument> docs = tokenQueue.getDocuments();

			HidFiscalTokenInfo info = null;
			while (docs.hasMoreElements()) {
				// The certificate is read lazily and only once, on the first document, so an empty
				// queue costs no certificate request and the same info serves every document.
				if (info == null) {
					info = HidFiscalTokenInfo.createFrom(token.getCertificate());
				}
				ITokenDocument document = docs.nextElement();
				documents.add(new TokenDocumentFacade(createCashDoc(info, document)));
			}

			return Collections.enumeration(documents);
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}

	@Override
	public List<FiscalDocument> getFiscalDocuments(int number) throws IOException, UnpluggedTokenException, TokenException {
		try {
			List<FiscalDocument> documents = new ArrayList<FiscalDocument>();
			// Same conversion as the Enumeration version, but the count is passed to the queue,
			// which decides how many documents come back; the list is returned as built.
			List<ITokenDocument> docs = tokenQueue.getDocuments(number);
			HidFiscalTokenInfo info = null;

			for (ITokenDocument document : docs) {
				if (info == null) {
					info = HidFiscalTokenInfo.createFrom(token.getCertificate());
				}
				documents.add(new TokenDocumentFacade(createCashDoc(info, document)));
			}
			return documents;
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}

	/**
	 * Builds the server form of one queued document: the raw document bytes become the Base64
	 * body, signature and token certificate form a CMS Signature, and the id is the document
	 * counter plus the hex of the document id bytes, with UNP and serial number taken from the
	 * certificate info.
	 */
	private CashDoc createCashDoc(HidFiscalTokenInfo info, ITokenDocument document) throws FiscalTokenException, DeviceNotConnectedException, TokenException {
		BasicCashDoc basicCashDoc = createDocument(document);
		long counter = document.getCounter();

		Signature signature = new Signature();
		signature.setType(SignatureType.Cms);
		signature.setValue(Base64.encodeBase64ToString(document.getSign()));
		signature.setCertificate(Base64.encodeBase64ToString(info.getCertificate()));

		basicCashDoc.setBody(Base64.encodeBase64ToString(document.getDocument()));
		basicCashDoc.setSignature(signature);

		DocId docId = new DocId();
		docId.setCounter(counter);
		docId.setUniqueId(bytesToHex(document.getId()));

		return new CashDoc(docId, info.getUnp(), info.getSerialNumber(), basicCashDoc);
	}

	private BasicCashDoc createDocument(ITokenDocument document) {
		// A new factory is made for each document; the body and signature it may hold are replaced
		// right after by createCashDoc.
		return new BasicCashDocFactory().create(document);
	}

	@Override
	public boolean acceptTicket(FiscalDocumentTicket documentTicket) throws IOException, UnpluggedTokenException, TokenException {
		try {
			// This IllegalArgumentException is thrown inside the try but is not caught by its
			// handlers, so it reaches the caller unchanged.
			if (!(documentTicket instanceof ClientTicketFacade)) {
				throw new IllegalArgumentException("Invalid ticket type");
			}
			final Ticket ticket = ((ClientTicketFacade) documentTicket).getTicket();

			// Both the body and the signature value of the server ticket are Base64 text and are
			// decoded to raw bytes before going to the device.
			final byte[] request = Base64.decodeBase64(ticket.getBody());
			final byte[] sign = Base64.decodeBase64(ticket.getSignature().getValue());

			// The anonymous ticket captures the final decoded arrays; the queue uses request and
			// signature to find and remove the matching document.
			tokenQueue.remove(new ITokenDocumentTicket() {
				@Override
				public byte[] getRequest() {
					return request;
				}

				@Override
				public byte[] getSign() {
					return sign;
				}
			});
			// Success is reported only when remove returns normally; a rejected ticket comes out
			// as an exception, never as false.
			return true;
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}

	@Override
	public long getNextChequeNumber() throws IOException, UnpluggedTokenException, TokenException {
		try {
			return token.getNextChequeNumber();
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}

	@Override
	public List<Amount> getIncomeBalance() throws IOException, UnpluggedTokenException, TokenException {
		List<Amount> result = new ArrayList<Amount>();
		List<BinaryAmount> balanceList = null;

		try {
			// Only the device call is inside the try; decoding below runs after it, so a decoding
			// failure is not turned into a TokenException.
			balanceList = token.getBalance();
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}

		// Each entry holds its currency and an encoded sum; an empty balance list gives an empty
		// result.
		for (BinaryAmount ba : balanceList) {
			String currency = new String(ba.getCurrency());
			BigDecimal value = new BinaryReader(new ByteArrayInputStream(ba.getValue())).nextSum();
			result.add(new Amount(value, currency));
		}
		return result;
	}

	@Override
	public Amount getCashIn(String currency) throws IOException, UnpluggedTokenException, TokenException {
		if (currency == null || currency.isEmpty()) {
			throw new IllegalArgumentException("currency can't be empty");
		}

		// The currency is encoded before the try, and the returned Amount is labelled with the
		// caller's currency string, not one read from the device.
		ByteArrayOutputStream byteArrayOutputCurrency = new ByteArrayOutputStream();
		BinaryWriter wr = new BinaryWriter(byteArrayOutputCurrency);
		wr.writeCurrency(currency);

		try {
			byte[] ba = token.getCashIn(byteArrayOutputCurrency.toByteArray());
			BigDecimal value = new BinaryReader(new ByteArrayInputStream(ba)).nextSum();
			return new Amount(value, currency);
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}

	@Override
	public SignedEvent signEvent(DeviceEvent e) throws IOException, UnpluggedTokenException, TokenException {
		try {
			// The event is turned into canonical JSON and signed as UTF-8 bytes, so the server can
			// rebuild the same bytes to check the signature.
			String deviceEventJson = JsonCanonizationRupHelper.createJson(e);
			SignResult signValue = token.sign(deviceEventJson.getBytes("UTF-8"));
			return new SignedEvent(e, new SignedEvent.Signature(
					SignatureType.Cms.toValue(),
					Base64.encodeBase64ToString(signValue.getSign()),
					Base64.encodeBase64ToString(token.getTokenInfo().getCertificate())));
		} catch (FiscalTokenException ex) {
			throw new TokenException(ex, ex.getCode());
		} catch (DeviceNotConnectedException ex) {
			throw new UnpluggedTokenException(ex);
		}
	}

	@Override
	public byte[] sign(byte[] data) throws TokenException, UnpluggedTokenException, IOException {
		try {
			// Only the raw signature bytes are returned; other SignResult data is dropped.
			return token.sign(data).getSign();
		} catch (FiscalTokenException ex) {
			throw new TokenException(ex, ex.getCode());
		} catch (DeviceNotConnectedException ex) {
			throw new UnpluggedTokenException(ex);
		}
	}

	@Override
	public long getSignCounter() throws TokenException, UnpluggedTokenException, IOException {
		try {
			return token.getSignCounter();
		} catch (FiscalTokenException ex) {
			throw new TokenException(ex, ex.getCode());
		} catch (DeviceNotConnectedException ex) {
			throw new UnpluggedTokenException(ex);
		}
	}

	@Override
	public void close() throws IOException, TokenException, UnpluggedTokenException {
		// At most one of these three is set, because a single try collects the failure of
		// token.close so that device.close below still runs.
		FiscalTokenException tex = null;
		DeviceNotConnectedException uex = null;
		IOException ioex = null;
		try {
			token.close();
		} catch (FiscalTokenException e) {
			tex = e;
		} catch (DeviceNotConnectedException e) {
			uex = e;
		} catch (IOException e) {
			ioex = e;
		}

		try {
			// Runs even when closing the token failed, so the HID device is released in every
			// case.
			device.close();
		} catch (Exception ex) {
			// errors on device close are ignored
		}

		// The saved token failure is rethrown only after the device is closed, mapped the same way
		// as in the other methods.
		if (tex != null) {
			throw new TokenException(tex, tex.getCode());
		}
		if (uex != null) {
			throw new UnpluggedTokenException(uex);
		}
		if (ioex != null) {
			throw ioex;
		}
	}

	@Override
	public void registerSalesCorrection(BigDecimal value) throws IOException, TokenException, UnpluggedTokenException {
		if (value == null)
			throw new IllegalArgumentException("Сумма коррекции не установлена");

		// The sum is encoded before the try as one array, with the same writeSum encoding used for
		// cancellation amounts.
		ByteArrayOutputStream boSum = new ByteArrayOutputStream();
		BinaryWriter bw = new BinaryWriter(boSum);
		bw.writeSum(value);

		try {
			token.registerSaleCorrection(boSum.toByteArray());
		} catch (FiscalTokenException ex) {
			throw new TokenException(ex, ex.getCode());
		} catch (DeviceNotConnectedException ex) {
			throw new UnpluggedTokenException(ex);
		}
	}

	@Override
	public void registerSalesCancellation(Amount cnrValue,
										  int correctionsCount,
										  BigDecimal correctionsSum) throws IOException, TokenException, UnpluggedTokenException {
		if (cnrValue == null)
			throw new IllegalArgumentException("Сумма отмены не установлена");

		try {
			ByteArrayOutputStream boCurrency = new ByteArrayOutputStream();
			ByteArrayOutputStream boUnscaledValue = new ByteArrayOutputStream();
			ByteArrayOutputStream boCorrectionsCount = new ByteArrayOutputStream();
			ByteArrayOutputStream boCorrectionsSum = new ByteArrayOutputStream();
			BinaryWriter bw = new BinaryWriter(boCurrency);
			bw.writeCurrency(cnrValue.getCurrency());
			bw = new BinaryWriter(boUnscaledValue);
			bw.writeSum(cnrValue.getValue());
			bw = new BinaryWriter(boCorrectionsCount);
			// The corrections count is sent as a short, unlike the int fields used elsewhere.
			bw.writeShort(correctionsCount);
			bw = new BinaryWriter(boCorrectionsSum);
			// A null corrections sum is sent as zero, so callers with no corrections can pass
			// null.
			bw.writeSum(correctionsSum != null ? correctionsSum : BigDecimal.ZERO);

			token.registerSaleCancellation(new CancellationParam(
					new BinaryAmount(boCurrency.toByteArray(), boUnscaledValue.toByteArray()),
					boCorrectionsCount.toByteArray(),
					boCorrectionsSum.toByteArray()));
		} catch (FiscalTokenException ex) {
			throw new TokenException(ex, ex.getCode());
		} catch (DeviceNotConnectedException ex) {
			throw new UnpluggedTokenException(ex);
		}
	}

	@Override
	public TimeSync generateTimeSyncRequest() throws IOException, TokenException, UnpluggedTokenException {
		try {
			// The token produces and signs the sync document; the certificate is read right after
			// to get the serial number and the certificate for the request.
			TimeSyncData timeSyncData = token.generateTimeSync();
			// This local tokenInfo hides the field of the same name; here it is the
			// certificate-derived HidFiscalTokenInfo, not the TokenDeviceInfo.
			HidFiscalTokenInfo tokenInfo = HidFiscalTokenInfo.createFrom(token.getCertificate());

			String body = Base64.encodeBase64ToString(timeSyncData.getDocument());
			Signature signature = new Signature();
			signature.setType(SignatureType.Cms);
			signature.setValue(Base64.encodeBase64ToString(timeSyncData.getSign()));
			signature.setCertificate(Base64.encodeBase64ToString(tokenInfo.getCertificate()));
			return new TokenTimeSyncFacade(
					new TimeSyncRequest(
							tokenInfo.getSerialNumber(),
							new TimeSyncRequest.Content("sync", body, signature)));
		} catch (FiscalTokenException ex) {
			throw new TokenException(ex, ex.getCode());
		} catch (DeviceNotConnectedException ex) {
			throw new UnpluggedTokenException(ex);
		}
	}

	@Override
	public boolean acceptTimeSyncTicket(TimeSyncTicket t) throws IOException, TokenException, UnpluggedTokenException {
		try {
			// As in acceptTicket, a wrong ticket type escapes as IllegalArgumentException, since
			// the handlers catch only token and connection errors.
			if (!(t instanceof ClientTimeSyncTicketFacade)) {
				throw new IllegalArgumentException("Invalid ticket type");
			}
			final ClientTimeSyncTicketFacade ticket = (ClientTimeSyncTicketFacade) t;
			// Body and signature arrive as Base64 and are decoded into the TimeSyncData form that
			// generateTimeSync produces, so the token can check the server's reply.
			token.acceptTimeSync(new TimeSyncData(Base64.decodeBase64(ticket.getPayload().getBody()), Base64.decodeBase64(ticket.getPayload().getSignature().getValue())));
			return true;
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}

	/**
	 * Package-visible for code in this package; the deviceId string of the snapshot is parsed
	 * again on every call and must fit an unsigned int.
	 */
	long getTokenCashRegisterId() {
		return stringToUnsignedInt(registrationInfo.getDeviceId(), "cashRegisterId");
	}

	private long getTokenUnp() {
		return stringToUnsignedInt(registrationInfo.getUnp(), "unp");
	}


	@SuppressWarnings("Duplicates")
	private <T> T call(TokenCmd<T> cmd) throws IOException, TokenException, UnpluggedTokenException {
		try {
			return cmd.execute(token);
		} catch (FiscalTokenException ex) {
			throw new TokenException(ex, ex.getCode());
		} catch (DeviceNotConnectedException ex) {
			throw new UnpluggedTokenException(ex);
		}
	}

	/**
	 * Inner class, so it can reach the outer instance; its constructor is private, but the outer
	 * class can still call it, as the constructor and getTokenRegistrationInfo do.
	 */
	class TokenRegistrationInfo implements by.peltelin.softwarecashdesk.fiscaltoken.TokenRegistrationInfo {

		private IHidFiscalTokenInfo info;

		private TokenRegistrationInfo(IHidFiscalTokenInfo info) {
			this.info = info;
		}

		@Override
		public String getOrganizationName() {
			return info.getOrganizationName();
		}

		@Override
		public String getUnp() {
			return info.getUnp();
		}

		@Override
		public String getDeviceId() {
			return info.getDeviceId();
		}

		@Override
		public byte[] getCertificate() {
			return info.getCertificate();
		}

		/**
		 * Treats the token as registered only while the current time lies within the certificate
		 * validity period, ends included, because before() and after() are strict: a check made
		 * exactly at notAfter still returns true.
		 */
		@Override
		public boolean isRegistered() {
			Date now = new Date();
			Date notBefore = info.getNotBefore();
			Date notAfter = info.getNotAfter();

			if (now.before(notBefore)) {
				return false;
			}
			if (now.after(notAfter)) {
				return false;
			}
			return true;
		}
	}
}
