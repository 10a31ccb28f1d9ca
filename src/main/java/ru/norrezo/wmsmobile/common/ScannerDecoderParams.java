/*
 * Holds a scanner's per-decoder settings, taken from one ScannerConfig and written onto another.
 * The ScannerConfig constructor copies each decoderParams member reference into a matching public
 * field. writeToConfig then pushes back only the fields that are not null, so a null field leaves
 * the target's member as it was. The fields hold references, so the snapshot and the source config
 * share the same settings objects, and a change made through either one shows up in both.
 */
package ru.norrezo.wmsmobile.common;

import com.symbol.emdk.barcode.ScannerConfig;

public class ScannerDecoderParams {

	/**
	 * Leaves every field null, so writeToConfig changes nothing yet. Callers can set just the
	 * decoders they want to override and apply a partial update.
	 */
	public ScannerDecoderParams(){
		
	}
	
	/**
	 * Needs a non-null config whose decoderParams is non-null, or the first read throws a
	 * NullPointerException. Each assignment stores the same object the config holds, not a clone.
	 */
	public ScannerDecoderParams(ScannerConfig scannerConfig){
		// A member that is null in the source stays null here, and writeToConfig then skips it
		// instead of clearing it on the target.
		australianPostal = scannerConfig.decoderParams.australianPostal;
		aztec = scannerConfig.decoderParams.aztec;
		canadianPostal = scannerConfig.decoderParams.canadianPostal;
		chinese2of5 = scannerConfig.decoderParams.chinese2of5;
		codaBar = scannerConfig.decoderParams.codaBar;
		code11 = scannerConfig.decoderParams.code11;
		code128 = scannerConfig.decoderParams.code128;
		code39 = scannerConfig.decoderParams.code39;
		code93 = scannerConfig.decoderParams.code93;
		compositeAB = scannerConfig.decoderParams.compositeAB;
		compositeC = scannerConfig.decoderParams.compositeC;
		d2of5 = scannerConfig.decoderParams.d2of5;
		dataMatrix = scannerConfig.decoderParams.dataMatrix;
		dutchPostal = scannerConfig.decoderParams.dutchPostal;
		ean13 = scannerConfig.decoderParams.ean13;
		ean8 = scannerConfig.decoderParams.ean8;
		gs1Databar = scannerConfig.decoderParams.gs1Databar;
		gs1DatabarLim = scannerConfig.decoderParams.gs1DatabarLim;
		gs1DatabarExp = scannerConfig.decoderParams.gs1DatabarExp;
		i2of5 = scannerConfig.decoderParams.i2of5;
		japanesePostal = scannerConfig.decoderParams.japanesePostal;
		korean3of5 = scannerConfig.decoderParams.korean3of5;
		matrix2of5 = scannerConfig.decoderParams.matrix2of5;
		maxiCode = scannerConfig.decoderParams.maxiCode;
		microPDF = scannerConfig.decoderParams.microPDF;
		microQR = scannerConfig.decoderParams.microQR;
		msi = scannerConfig.decoderParams.msi;
		pdf417 = scannerConfig.decoderParams.pdf417;
		qrCode = scannerConfig.decoderParams.qrCode;
		signature = scannerConfig.decoderParams.signature;
		tlc39 = scannerConfig.decoderParams.tlc39;
		triOptic39 = scannerConfig.decoderParams.triOptic39;
		ukPostal = scannerConfig.decoderParams.ukPostal;
		upca = scannerConfig.decoderParams.upca;
		upce0 = scannerConfig.decoderParams.upce0;
		upce1 = scannerConfig.decoderParams.upce1;
		upcEanParams = scannerConfig.decoderParams.upcEanParams;
		us4StateFics = scannerConfig.decoderParams.us4StateFics;
		us4State = scannerConfig.decoderParams.us4State;
		usPlanet = scannerConfig.decoderParams.usPlanet;
		usPostNet = scannerConfig.decoderParams.usPostNet;
		webCode = scannerConfig.decoderParams.webCode;
		mailMark = scannerConfig.decoderParams.mailMark;
		hanXin = scannerConfig.decoderParams.hanXin;
	}

	/**
	 * Each public field mirrors the decoderParams member with the same name, but microPDF and
	 * microQR differ in case from their types. A null field means "keep the target's value" when
	 * written back.
	 */
	public ScannerConfig.DecoderParams.AustralianPostal australianPostal;
	public ScannerConfig.DecoderParams.Aztec aztec;
	public ScannerConfig.DecoderParams.CanadianPostal canadianPostal;
	public ScannerConfig.DecoderParams.Chinese2of5 chinese2of5;
	public ScannerConfig.DecoderParams.CodaBar codaBar;
	public ScannerConfig.DecoderParams.Code11 code11;
	public ScannerConfig.DecoderParams.Code128 code128;
	public ScannerConfig.DecoderParams.Code39 code39;
	public ScannerConfig.DecoderParams.Code93 code93;
	public ScannerConfig.DecoderParams.CompositeAB compositeAB;
	public ScannerConfig.DecoderParams.CompositeC compositeC;
	public ScannerConfig.DecoderParams.D2of5 d2of5;
	public ScannerConfig.DecoderParams.DataMatrix dataMatrix;
	public ScannerConfig.DecoderParams.DutchPostal dutchPostal;
	public ScannerConfig.DecoderParams.Ean13 ean13;
	public ScannerConfig.DecoderParams.Ean8 ean8;
	public ScannerConfig.DecoderParams.Gs1Databar gs1Databar;
	public ScannerConfig.DecoderParams.Gs1DatabarLim gs1DatabarLim;
	public ScannerConfig.DecoderParams.Gs1DatabarExp gs1DatabarExp;
	public ScannerConfig.DecoderParams.I2of5 i2of5;
	public ScannerConfig.DecoderParams.JapanesePostal japanesePostal;
	public ScannerConfig.DecoderParams.Korean3of5 korean3of5;
	public ScannerConfig.DecoderParams.Matrix2of5 matrix2of5;
	public ScannerConfig.DecoderParams.MaxiCode maxiCode;
	public ScannerConfig.DecoderParams.MicroPdf microPDF;
	public ScannerConfig.DecoderParams.MicroQr microQR;
	public ScannerConfig.DecoderParams.Msi msi;
	public ScannerConfig.DecoderParams.Pdf417 pdf417;
	public ScannerConfig.DecoderParams.QrCode qrCode;
	public ScannerConfig.DecoderParams.Signature signature;
	public ScannerConfig.DecoderParams.Tlc39 tlc39;
	public ScannerConfig.DecoderParams.TriOptic39 triOptic39;
	public ScannerConfig.DecoderParams.UkPostal ukPostal;
	public ScannerConfig.DecoderParams.Upca upca;
	public ScannerConfig.DecoderParams.Upce0 upce0;
	public ScannerConfig.DecoderParams.Upce1 upce1;
	public ScannerConfig.DecoderParams.UpcEanParams upcEanParams;
	public ScannerConfig.DecoderParams.Us4StateFics us4StateFics;
	public ScannerConfig.DecoderParams.Us4State us4State;
	public ScannerConfig.DecoderParams.UsPlanet usPlanet;
	public ScannerConfig.DecoderParams.UsPostNet usPostNet;
	public ScannerConfig.DecoderParams.WebCode webCode;
	public ScannerConfig.DecoderParams.MailMark mailMark;
	public ScannerConfig.DecoderParams.HanXin hanXin;
	
	/**
	 * Assigns each non-null field onto the target's decoderParams and overwrites what was there;
	 * it never sets a target member to null. Example: if only code128 is set, the call replaces
	 * the target's code128 and leaves every other member unchanged. The target's decoderParams
	 * must be non-null whenever at least one field is set.
	 */
	public void writeToConfig(ScannerConfig scannerConfig){
		
		// A null target turns the whole call into a no-op instead of throwing.
		if(scannerConfig == null)
			return;
		
		// Every block below uses the same guard. The checks are independent, so their order does
		// not matter. A new decoder needs a line here and a line in the constructor, or it will
		// not round-trip.
		if(australianPostal != null)
			scannerConfig.decoderParams.australianPostal = australianPostal;
		if(aztec != null)
			scannerConfig.decoderParams.aztec = aztec;
		if(canadianPostal != null)	
			scannerConfig.decoderParams.canadianPostal = canadianPostal;
		if(chinese2of5 != null)
			scannerConfig.decoderParams.chinese2of5 = chinese2of5;
		if(codaBar != null)
			scannerConfig.decoderParams.codaBar = codaBar;
		if(code11 != null)
			scannerConfig.decoderParams.code11 = code11;
		if(code128 != null)	
			scannerConfig.decoderParams.code128 = code128;
		if(code39 != null)
			scannerConfig.decoderParams.code39 = code39;
		if(code93 != null)
			scannerConfig.decoderParams.code93 = code93;
		if(compositeAB != null)	
			scannerConfig.decoderParams.compositeAB = compositeAB;
		if(compositeC != null)
			scannerConfig.decoderParams.compositeC = compositeC;
		if(d2of5 != null)
			scannerConfig.decoderParams.d2of5 = d2of5;
		if(dataMatrix != null)	
			scannerConfig.decoderParams.dataMatrix = dataMatrix;
		if(dutchPostal != null)
			scannerConfig.decoderParams.dutchPostal = dutchPostal;
		if(ean13 != null)
			scannerConfig.decoderParams.ean13 = ean13;
		if(ean8 != null)	
			scannerConfig.decoderParams.ean8 = ean8;
		if(gs1Databar != null)
			scannerConfig.decoderParams.gs1Databar = gs1Databar;
		if(gs1DatabarLim != null)
			scannerConfig.decoderParams.gs1DatabarLim = gs1DatabarLim;
		if(gs1DatabarExp != null)	
			scannerConfig.decoderParams.gs1DatabarExp = gs1DatabarExp;
		if(i2of5 != null)
			scannerConfig.decoderParams.i2of5 = i2of5;
		if(japanesePostal != null)	
			scannerConfig.decoderParams.japanesePostal = japanesePostal;
		if(korean3of5 != null)
			scannerConfig.decoderParams.korean3of5 = korean3of5;
		if(matrix2of5 != null)
			scannerConfig.decoderParams.matrix2of5 = matrix2of5;
		if(maxiCode != null)	
			scannerConfig.decoderParams.maxiCode = maxiCode;
		if(microPDF != null)
			scannerConfig.decoderParams.microPDF = microPDF;
		if(microQR != null)
			scannerConfig.decoderParams.microQR = microQR;
		if(msi != null)	
			scannerConfig.decoderParams.msi = msi;
		if(pdf417 != null)
			scannerConfig.decoderParams.pdf417 = pdf417;
		if(qrCode != null)
			scannerConfig.decoderParams.qrCode = qrCode;
		if(signature != null)	
			scannerConfig.decoderParams.signature = signature;
		if(tlc39 != null)
			scannerConfig.decoderParams.tlc39 = tlc39;
		if(triOptic39 != null)
			scannerConfig.decoderParams.triOptic39 = triOptic39;
		if(ukPostal != null)	
			scannerConfig.decoderParams.ukPostal = ukPostal;
		if(upca != null)
			scannerConfig.decoderParams.upca = upca;
		if(upce0 != null)
			scannerConfig.decoderParams.upce0= upce0;
		if(upce1 != null)	
			scannerConfig.decoderParams.upce1 = upce1;
		if(upcEanParams != null)
			scannerConfig.decoderParams.upcEanParams = upcEanParams;
		if(us4StateFics != null)
			scannerConfig.decoderParams.us4StateFics = us4StateFics;
		if(us4State != null)	
			scannerConfig.decoderParams.us4State = us4State;
		if(usPlanet != null)
			scannerConfig.decoderParams.usPlanet = usPlanet;
		if(usPostNet != null)
			scannerConfig.decoderParams.usPostNet = usPostNet;
		if(webCode != null)	
			scannerConfig.decoderParams.webCode = webCode;
		if(mailMark != null)
			scannerConfig.decoderParams.mailMark = mailMark;
		if(hanXin != null)
			scannerConfig.decoderParams.hanXin = hanXin;
		
	}

	public void integrityCheck() {
	}

}
