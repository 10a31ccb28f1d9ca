// Stand-in for the Symbol MC36 device SDK (com.symbol.scanning, not served by any registry): a scanner's configuration, one decoder setting per symbology.
package com.symbol.scanning;

public class ScannerConfig {

    public DecoderParams decoderParams = new DecoderParams();

    public static class DecoderParams {
        public AustralianPostal australianPostal = new AustralianPostal();
        public Aztec aztec = new Aztec();
        public Chinese2of5 chinese2of5 = new Chinese2of5();
        public CodaBar codaBar = new CodaBar();
        public Code11 code11 = new Code11();
        public Code128 code128 = new Code128();
        public Code39 code39 = new Code39();
        public Code93 code93 = new Code93();
        public CompositeAB compositeAB = new CompositeAB();
        public CompositeC compositeC = new CompositeC();
        public D2of5 d2of5 = new D2of5();
        public DataMatrix dataMatrix = new DataMatrix();
        public EAN13 ean13 = new EAN13();
        public EAN8 ean8 = new EAN8();
        public GS1Databar gs1Databar = new GS1Databar();
        public GS1DatabarExp gs1DatabarExp = new GS1DatabarExp();
        public GS1DatabarLim gs1DatabarLim = new GS1DatabarLim();
        public HanXin hanXin = new HanXin();
        public I2of5 i2of5 = new I2of5();
        public JapanesePostal japanesePostal = new JapanesePostal();
        public Korean3of5 korean3of5 = new Korean3of5();
        public MSI msi = new MSI();
        public Matrix2of5 matrix2of5 = new Matrix2of5();
        public MaxiCode maxiCode = new MaxiCode();
        public MicroPdf microPDF = new MicroPdf();
        public MicroQr microQR = new MicroQr();
        public Pdf417 pdf417 = new Pdf417();
        public QrCode qrCode = new QrCode();
        public Tlc39 tlc39 = new Tlc39();
        public TriOptic39 triOptic39 = new TriOptic39();
        public UkPostal ukPostal = new UkPostal();
        public UpcEanParams upcEanParams = new UpcEanParams();
        public Upca upca = new Upca();
        public Upce0 upce0 = new Upce0();
        public Upce1 upce1 = new Upce1();
        public Us4State us4State = new Us4State();
        public Us4StateFics us4StateFics = new Us4StateFics();
        public UsPlanet usPlanet = new UsPlanet();
        public UsPostNet usPostNet = new UsPostNet();

        /**
         * Each symbology class here holds only an enabled flag, which is false until set, so a new
         * config has every decoder off; the SDK's decoder classes carry further options, such as
         * lengths and check digits.
         */
        public static class AustralianPostal { public boolean enabled; }
        public static class Aztec { public boolean enabled; }
        public static class Chinese2of5 { public boolean enabled; }
        public static class CodaBar { public boolean enabled; }
        public static class Code11 { public boolean enabled; }
        public static class Code128 { public boolean enabled; }
        public static class Code39 { public boolean enabled; }
        public static class Code93 { public boolean enabled; }
        public static class CompositeAB { public boolean enabled; }
        public static class CompositeC { public boolean enabled; }
        public static class D2of5 { public boolean enabled; }
        public static class DataMatrix { public boolean enabled; }
        public static class EAN13 { public boolean enabled; }
        public static class EAN8 { public boolean enabled; }
        public static class GS1Databar { public boolean enabled; }
        public static class GS1DatabarExp { public boolean enabled; }
        public static class GS1DatabarLim { public boolean enabled; }
        public static class HanXin { public boolean enabled; }
        public static class I2of5 { public boolean enabled; }
        public static class JapanesePostal { public boolean enabled; }
        public static class Korean3of5 { public boolean enabled; }
        public static class MSI { public boolean enabled; }
        public static class Matrix2of5 { public boolean enabled; }
        public static class MaxiCode { public boolean enabled; }
        public static class MicroPdf { public boolean enabled; }
        public static class MicroQr { public boolean enabled; }
        public static class Pdf417 { public boolean enabled; }
        public static class QrCode { public boolean enabled; }
        public static class Tlc39 { public boolean enabled; }
        public static class TriOptic39 { public boolean enabled; }
        public static class UkPostal { public boolean enabled; }
        public static class UpcEanParams { public boolean enabled; }
        public static class Upca { public boolean enabled; }
        public static class Upce0 { public boolean enabled; }
        public static class Upce1 { public boolean enabled; }
        public static class Us4State { public boolean enabled; }
        public static class Us4StateFics { public boolean enabled; }
        public static class UsPlanet { public boolean enabled; }
        public static class UsPostNet { public boolean enabled; }
    }
}
