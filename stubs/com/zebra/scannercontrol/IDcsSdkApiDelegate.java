// Stands in for the Zebra scanner control SDK's IDcsSdkApiDelegate: the app's receiver of scanner events.
package com.zebra.scannercontrol;

public interface IDcsSdkApiDelegate {
    void dcssdkEventScannerAppeared(DCSScannerInfo availableScanner);

    void dcssdkEventScannerDisappeared(int scannerID);

    void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo activeScanner);

    void dcssdkEventCommunicationSessionTerminated(int scannerID);

    void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int fromScannerID);

    void dcssdkEventImage(byte[] imageData, int fromScannerID);

    void dcssdkEventVideo(byte[] videoFrame, int fromScannerID);

    void dcssdkEventBinaryData(byte[] binaryData, int fromScannerID);

    void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent event);

    void dcssdkEventAuxScannerAppeared(DCSScannerInfo scanner, DCSScannerInfo auxScanner);
}
