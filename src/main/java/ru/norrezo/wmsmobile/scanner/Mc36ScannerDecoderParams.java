/*
 * Holds the symbology decoder settings of a Symbol ScannerConfig in plain public fields. The
 * constructor copies each DecoderParams member reference out of config.decoderParams, and
 * writeToConfig assigns them back into a config. A field left null, for example one that was never
 * filled in, leaves that symbology's setting in the target config unchanged. So an instance can be
 * taken from one config, adjusted, and then applied to the same config or to another one.
 */
package ru.norrezo.wmsmobile.scanner;

import com.symbol.scanning.ScannerConfig;

/**
 * Holds the decoder params of a {@link ScannerConfig}.
 * Non-null fields are written back to {@link ScannerConfig#decoderParams}
 * by {@link #writeToConfig(ScannerConfig)}.
 */
public class Mc36ScannerDecoderParams {
    /**
     * Each field holds the settings object for one symbology, with the same name as its
     * DecoderParams slot (microQR and microPDF keep the config's spelling), so the mapping is one
     * to one.
     */
    public ScannerConfig.DecoderParams.Upca upca;
    public ScannerConfig.DecoderParams.Upce0 upce0;
    public ScannerConfig.DecoderParams.EAN13 ean13;
    public ScannerConfig.DecoderParams.EAN8 ean8;
    public ScannerConfig.DecoderParams.Code128 code128;
    public ScannerConfig.DecoderParams.Code39 code39;
    public ScannerConfig.DecoderParams.I2of5 i2of5;
    public ScannerConfig.DecoderParams.GS1Databar gs1Databar;
    public ScannerConfig.DecoderParams.GS1DatabarExp gs1DatabarExp;
    public ScannerConfig.DecoderParams.GS1DatabarLim gs1DatabarLim;
    public ScannerConfig.DecoderParams.CodaBar codaBar;
    public ScannerConfig.DecoderParams.MSI msi;
    public ScannerConfig.DecoderParams.Code93 code93;
    public ScannerConfig.DecoderParams.TriOptic39 triOptic39;
    public ScannerConfig.DecoderParams.D2of5 d2of5;
    public ScannerConfig.DecoderParams.Chinese2of5 chinese2of5;
    public ScannerConfig.DecoderParams.Code11 code11;
    public ScannerConfig.DecoderParams.Matrix2of5 matrix2of5;
    public ScannerConfig.DecoderParams.Upce1 upce1;
    public ScannerConfig.DecoderParams.DataMatrix dataMatrix;
    public ScannerConfig.DecoderParams.QrCode qrCode;
    public ScannerConfig.DecoderParams.Pdf417 pdf417;
    public ScannerConfig.DecoderParams.CompositeAB compositeAB;
    public ScannerConfig.DecoderParams.CompositeC compositeC;
    public ScannerConfig.DecoderParams.MicroQr microQR;
    public ScannerConfig.DecoderParams.Aztec aztec;
    public ScannerConfig.DecoderParams.MaxiCode maxiCode;
    public ScannerConfig.DecoderParams.MicroPdf microPDF;
    public ScannerConfig.DecoderParams.UsPostNet usPostNet;
    public ScannerConfig.DecoderParams.UsPlanet usPlanet;
    public ScannerConfig.DecoderParams.UkPostal ukPostal;
    public ScannerConfig.DecoderParams.JapanesePostal japanesePostal;
    public ScannerConfig.DecoderParams.Korean3of5 korean3of5;
    public ScannerConfig.DecoderParams.AustralianPostal australianPostal;
    public ScannerConfig.DecoderParams.Us4State us4State;
    public ScannerConfig.DecoderParams.Us4StateFics us4StateFics;
    public ScannerConfig.DecoderParams.HanXin hanXin;
    public ScannerConfig.DecoderParams.Tlc39 tlc39;
    /**
     * This field is copied and written back like all the symbology fields, with the same null
     * check.
     */
    public ScannerConfig.DecoderParams.UpcEanParams upcEanParams;

    /**
     * The config and its decoderParams must both be non-null, or a NullPointerException is thrown
     * here. The fields share the config's objects rather than copying them, so changing a field's
     * members also changes the source config.
     */
    public Mc36ScannerDecoderParams(ScannerConfig config){
        upca = config.decoderParams.upca;
        upce0 = config.decoderParams.upce0;
        ean13 = config.decoderParams.ean13;
        ean8 = config.decoderParams.ean8;
        code128 = config.decoderParams.code128;
        code39 = config.decoderParams.code39;
        i2of5 = config.decoderParams.i2of5;
        gs1Databar = config.decoderParams.gs1Databar;
        gs1DatabarExp = config.decoderParams.gs1DatabarExp;
        gs1DatabarLim = config.decoderParams.gs1DatabarLim;
        codaBar = config.decoderParams.codaBar;
        msi = config.decoderParams.msi;
        code93 = config.decoderParams.code93;
        triOptic39 = config.decoderParams.triOptic39;
        d2of5 = config.decoderParams.d2of5;
        chinese2of5 = config.decoderParams.chinese2of5;
        code11 = config.decoderParams.code11;
        matrix2of5 = config.decoderParams.matrix2of5;
        upce1 = config.decoderParams.upce1;
        dataMatrix = config.decoderParams.dataMatrix;
        qrCode = config.decoderParams.qrCode;
        pdf417 = config.decoderParams.pdf417;
        compositeAB = config.decoderParams.compositeAB;
        compositeC = config.decoderParams.compositeC;
        microQR = config.decoderParams.microQR;
        aztec = config.decoderParams.aztec;
        maxiCode = config.decoderParams.maxiCode;
        microPDF = config.decoderParams.microPDF;
        usPostNet = config.decoderParams.usPostNet;
        usPlanet = config.decoderParams.usPlanet;
        ukPostal = config.decoderParams.ukPostal;
        japanesePostal = config.decoderParams.japanesePostal;
        korean3of5 = config.decoderParams.korean3of5;
        australianPostal = config.decoderParams.australianPostal;
        us4State = config.decoderParams.us4State;
        us4StateFics = config.decoderParams.us4StateFics;
        hanXin = config.decoderParams.hanXin;
        tlc39 = config.decoderParams.tlc39;
        // The constructor and writeToConfig cover the same members, so an instance built from a
        // config and written straight back leaves every slot holding the same object.
        upcEanParams = config.decoderParams.upcEanParams;
    }

    /**
     * Assigns back only the fields that are non-null and writes nothing to the config besides its
     * decoderParams slots; nothing is returned to report what was written.
     */
    public void  writeToConfig(ScannerConfig config){
        // A null config is ignored quietly, but a config whose decoderParams is null still throws
        // at the first non-null field.
        if (config == null)
            return;

        // Example: if only ean13 and code128 are non-null, only those two slots of
        // config.decoderParams are replaced and all the others keep their current objects.
        if (upca != null)
            config.decoderParams.upca = upca;
        if (upce0 != null)
            config.decoderParams.upce0 = upce0;
        if (ean13 != null)
            config.decoderParams.ean13 = ean13;
        if (ean8 != null)
            config.decoderParams.ean8 = ean8;
        if (code128 != null)
            config.decoderParams.code128 = code128;
        if (code39 != null)
            config.decoderParams.code39 = code39;
        if (i2of5 != null)
            config.decoderParams.i2of5 = i2of5;
        if (gs1Databar != null)
            config.decoderParams.gs1Databar = gs1Databar;
        if (gs1DatabarExp != null)
            config.decoderParams.gs1DatabarExp = gs1DatabarExp;
        if (gs1DatabarLim != null)
            config.decoderParams.gs1DatabarLim = gs1DatabarLim;
        if (codaBar != null)
            config.decoderParams.codaBar = codaBar;
        if (msi != null)
            config.decoderParams.msi = msi;
        if (code93 != null)
            config.decoderParams.code93 = code93;
        if (triOptic39 != null)
            config.decoderParams.triOptic39 = triOptic39;
        if (d2of5 != null)
            config.decoderParams.d2of5 = d2of5;
        if (chinese2of5 != null)
            config.decoderParams.chinese2of5 = chinese2of5;
        if (code11 != null)
            config.decoderParams.code11 = code11;
        if (matrix2of5 != null)
            config.decoderParams.matrix2of5 = matrix2of5;
        if (upce1 != null)
            config.decoderParams.upce1 = upce1;
        if (dataMatrix != null)
            config.decoderParams.dataMatrix = dataMatrix;
        if (qrCode != null)
            config.decoderParams.qrCode = qrCode;
        if (pdf417 != null)
            config.decoderParams.pdf417 = pdf417;
        if (compositeAB != null)
            config.decoderParams.compositeAB = compositeAB;
        if (compositeC != null)
            config.decoderParams.compositeC = compositeC;
        if (microQR != null)
            config.decoderParams.microQR = microQR;
        if (aztec != null)
            config.decoderParams.aztec = aztec;
        if (maxiCode != null)
            config.decoderParams.maxiCode = maxiCode;
        if (microPDF != null)
            config.decoderParams.microPDF = microPDF;
        if (usPostNet != null)
            config.decoderParams.usPostNet = usPostNet;
        if (usPlanet != null)
            config.decoderParams.usPlanet = usPlanet;
        if (ukPostal != null)
            config.decoderParams.ukPostal = ukPostal;
        if (japanesePostal != null)
            config.decoderParams.japanesePostal = japanesePostal;
        if (korean3of5 != null)
            config.decoderParams.korean3of5 = korean3of5;
        if (australianPostal != null)
            config.decoderParams.australianPostal = australianPostal;
        if (us4State != null)
            config.decoderParams.us4State = us4State;
        if (us4StateFics != null)
            config.decoderParams.us4StateFics = us4StateFics;
        if (hanXin != null)
            config.decoderParams.hanXin = hanXin;
        if (tlc39 != null)
            config.decoderParams.tlc39 = tlc39;
        // The last slot uses the same null-skip rule as every other slot, so writing an instance
        // whose fields are all null leaves the config as it was.
        if (upcEanParams != null)
            config.decoderParams.upcEanParams = upcEanParams;
    }

}
