/*
 * Operations each serial NFC reader implementation provides: lifecycle, antenna and beeper
 * control, card identification, Mifare block access, APDU exchange and baud rate. CardReaderDevice
 * holds one implementation and forwards to it.
 */
package com.galvefen.nfc.uartnfc;

public interface CardReaderInferface {
	public void initCardReader();
	public void deInitCardReader();
	public void powerOnAntenna();
	public void powerOffAntenna();
	public void beep();
	
	public String readCardNo();
	public boolean writeM1CardChunkData(int sector, int block,byte[] keyFormat,byte[] data);
	public byte[] readM1CardChunkData(int sector, int block,byte[] keyFormat);
	public String readM1CardNo();
	public String readCpuCardNo();
	public String readIdCardHwNo();
	
	public byte[] resetCpuCard();
	public byte[] resetIdCard();
	
	public String getCardType();
	public String getAtqaSak();
	public String getNFCHWVersion();
	
	public void setIsReadIdNeedBeep(boolean state);
	public boolean getIsReadIdNeedBeep();
	
	public void setIgnoreTheSameCard(boolean state);
	public boolean getIgnoreTheSameCard();
	
	public String operationAPDU(String cmd);
	public String operationAPDUTypeB(String cmd);
	public String dirSendByte(byte[] data);
	/**
	 * CardReaderDevice.readBankCardNo expects a two-element result, status word first and response
	 * data second.
	 */
	public String[] CardCpuSendCosCmd(byte[] cos);
	public boolean modifyBaudpara(int para);
	/**
	 * Called by the CardReaderDevice constructor immediately after choosing the implementation,
	 * ahead of initCardReader.
	 */
	public void initHwParam();
}
