/*
 * Takes a snapshot of the decoder settings of an EMDK ScannerConfig, holding one public field per
 * group in config.decoderParams. The constructor reads every group from a config, and
 * writeToConfig later writes the non-null groups back into the same or another config, so a caller
 * can capture settings before changing them and restore them afterwards. The fields are public and
 * mutable, so a caller may edit or null single groups between capture and restore; a null group is
 * skipped on write.
 */
package ru.norrezo.wmsmobile.scanner;

import com.symbol.emdk.barcode.ScannerConfig;

/**
 * Съемный набор основных настроек декодирования сканера
 * Предназначен по большей части для сохранения и восстановления настроек сканера
 */
public class EMDKScannerDecoderParams {

    /**
     * Reads each group straight from config.decoderParams, so a null config throws
     * NullPointerException at the first access, unlike writeToConfig, which ignores null. The
     * fields receive references, not copies, so this snapshot and config share the group objects:
     * a later in-place change to a group inside config also shows up here, while assigning a new
     * object to a config field does not.
     */
    public EMDKScannerDecoderParams(ScannerConfig config){

        // Each line copies the decoderParams field of the same name; the order of the lines has no
        // effect, since no assignment depends on another.
        this.australianPostal = config.decoderParams.australianPostal;
        this.aztec = config.decoderParams.aztec;
        this.canadianPostal = config.decoderParams.canadianPostal;
        this.chinese2of5 = config.decoderParams.chinese2of5;
        this.codaBar = config.decoderParams.codaBar;
        this.code11 = config.decoderParams.code11;
        this.code128 = config.decoderParams.code128;
        this.code39 = config.decoderParams.code39;
        this.code93 = config.decoderParams.code93;
        this.compositeAB = config.decoderParams.compositeAB;
        this.compositeC = config.decoderParams.compositeC;
        this.d2of5 = config.decoderParams.d2of5;
        this.dataMatrix = config.decoderParams.dataMatrix;
        this.dutchPostal = config.decoderParams.dutchPostal;
        this.ean13 = config.decoderParams.ean13;
        this.ean8 = config.decoderParams.ean8;
        this.gs1Databar = config.decoderParams.gs1Databar;
        this.gs1DatabarLim = config.decoderParams.gs1DatabarLim;
        this.gs1DatabarExp = config.decoderParams.gs1DatabarExp;
        this.i2of5 = config.decoderParams.i2of5;
        this.japanesePostal = config.decoderParams.japanesePostal;
        this.korean3of5 = config.decoderParams.korean3of5;
        this.matrix2of5 = config.decoderParams.matrix2of5;
        this.maxiCode = config.decoderParams.maxiCode;
        this.microPDF = config.decoderParams.microPDF;
        this.microQR = config.decoderParams.microQR;
        this.msi = config.decoderParams.msi;
        this.pdf417 = config.decoderParams.pdf417;
        this.qrCode = config.decoderParams.qrCode;
        this.signature = config.decoderParams.signature;
        this.tlc39 = config.decoderParams.tlc39;
        this.triOptic39 = config.decoderParams.triOptic39;
        this.ukPostal = config.decoderParams.ukPostal;
        this.upca = config.decoderParams.upca;
        this.upce0 = config.decoderParams.upce0;
        this.upce1 = config.decoderParams.upce1;
        this.upcEanParams = config.decoderParams.upcEanParams;
        this.us4StateFics = config.decoderParams.us4StateFics;
        this.us4State = config.decoderParams.us4State;
        this.usPlanet = config.decoderParams.usPlanet;
        this.usPostNet = config.decoderParams.usPostNet;
        this.webCode = config.decoderParams.webCode;
        this.mailMark = config.decoderParams.mailMark;
        this.hanXin = config.decoderParams.hanXin;

    }

    /**
     * Restores settings into config field by field: each non-null group replaces the group in
     * config.decoderParams, and each null group leaves the current group in config in place.
     * Example: after capture, setting aztec to null and then calling writeToConfig keeps config's
     * own aztec, while every other captured group is written back. The method only assigns fields
     * of config.decoderParams and returns nothing.
     */
    public void writeToConfig(ScannerConfig config) {

        // A null config makes the call a silent no-op, so a restore with no config at hand does
        // not throw.
        if (config == null)
            return;

        // The constructor never sets a field to null by itself, so a null here comes either from
        // config.decoderParams holding null at capture time or from a caller clearing the field; a
        // snapshot whose groups are all null writes nothing.
        if (this.australianPostal != null) config.decoderParams.australianPostal = this.australianPostal;
        if (this.aztec != null) config.decoderParams.aztec = this.aztec;
        if (this.canadianPostal != null) config.decoderParams.canadianPostal = this.canadianPostal;
        if (this.chinese2of5 != null) config.decoderParams.chinese2of5 = this.chinese2of5;
        if (this.codaBar != null) config.decoderParams.codaBar = this.codaBar;
        if (this.code11 != null) config.decoderParams.code11 = this.code11;
        if (this.code128 != null) config.decoderParams.code128 = this.code128;
        if (this.code39 != null) config.decoderParams.code39 = this.code39;
        if (this.code93 != null) config.decoderParams.code93 = this.code93;
        if (this.compositeAB != null) config.decoderParams.compositeAB = this.compositeAB;
        if (this.compositeC != null) config.decoderParams.compositeC = this.compositeC;
        if (this.d2of5 != null) config.decoderParams.d2of5 = this.d2of5;
        if (this.dataMatrix != null) config.decoderParams.dataMatrix = this.dataMatrix;
        if (this.dutchPostal != null) config.decoderParams.dutchPostal = this.dutchPostal;
        if (this.ean13 != null) config.decoderParams.ean13 = this.ean13;
        if (this.ean8 != null) config.decoderParams.ean8 = this.ean8;
        if (this.gs1Databar != null) config.decoderParams.gs1Databar = this.gs1Databar;
        if (this.gs1DatabarLim != null) config.decoderParams.gs1DatabarLim = this.gs1DatabarLim;
        if (this.gs1DatabarExp != null) config.decoderParams.gs1DatabarExp = this.gs1DatabarExp;
        if (this.i2of5 != null) config.decoderParams.i2of5 = this.i2of5;
        if (this.japanesePostal != null) config.decoderParams.japanesePostal = this.japanesePostal;
        if (this.korean3of5 != null) config.decoderParams.korean3of5 = this.korean3of5;
        if (this.matrix2of5 != null) config.decoderParams.matrix2of5 = this.matrix2of5;
        if (this.maxiCode != null) config.decoderParams.maxiCode = this.maxiCode;
        if (this.microPDF != null) config.decoderParams.microPDF = this.microPDF;
        if (this.microQR != null) config.decoderParams.microQR = this.microQR;
        if (this.msi != null) config.decoderParams.msi = this.msi;
        if (this.pdf417 != null) config.decoderParams.pdf417 = this.pdf417;
        if (this.qrCode != null) config.decoderParams.qrCode = this.qrCode;
        if (this.signature != null) config.decoderParams.signature = this.signature;
        if (this.tlc39 != null) config.decoderParams.tlc39 = this.tlc39;
        if (this.triOptic39 != null) config.decoderParams.triOptic39 = this.triOptic39;
        if (this.ukPostal != null) config.decoderParams.ukPostal = this.ukPostal;
        if (this.upca != null) config.decoderParams.upca = this.upca;
        if (this.upce0 != null) config.decoderParams.upce0 = this.upce0;
        if (this.upce1 != null) config.decoderParams.upce1 = this.upce1;
        if (this.upcEanParams != null) config.decoderParams.upcEanParams = this.upcEanParams;
        if (this.us4StateFics != null) config.decoderParams.us4StateFics = this.us4StateFics;
        if (this.us4State != null) config.decoderParams.us4State = this.us4State;
        if (this.usPlanet != null) config.decoderParams.usPlanet = this.usPlanet;
        if (this.usPostNet != null) config.decoderParams.usPostNet = this.usPostNet;
        if (this.webCode != null) config.decoderParams.webCode = this.webCode;
        if (this.mailMark != null) config.decoderParams.mailMark = this.mailMark;
        // Only the decoderParams groups listed above are written; nothing else in config is
        // touched here.
        if (this.hanXin != null) config.decoderParams.hanXin = this.hanXin;

    }

    public void integrityCheck(){



    }

    /**
     * There is one field per decoderParams group, named exactly as in config.decoderParams, so the
     * constructor and writeToConfig match one to one. Adding a group means adding the field and
     * one line in each of those two methods, or the group will be neither captured nor restored.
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
    /**
     * The field names microPDF and microQR follow the decoderParams field names, not the type
     * names MicroPdf and MicroQr.
     */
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
    /**
     * hanXin is the last group here, and the constructor and writeToConfig also end with it, so
     * all three lists keep the same order and can be checked side by side.
     */
    public ScannerConfig.DecoderParams.HanXin hanXin;

}
