/*
 * Holds the fields of an upload-voice reply and, when the reply is handled, passes the message id,
 * client message id, create time and result code to PacketResponseHandler.
 */
package com.velleRia.protocol.packet;

import com.welrato.tools.tcp.packet.IGGBaseResponse;

public class IGGUploadVoiceResponse extends IGGBaseResponse {

	public int iMsgId;
	public int iOffset;
	public int iCancelFlag;
	public int iEndFlag;
	public int iLength;
	public String pcClientMsgId;
	public String pcFromUserName;
	public String pcToUserName;
	public int iCreateTime;
	public int iVoiceLength;

	@Override
	public void onMsgResponse() {
		PacketResponseHandler.handleUploadVoiceResponse(iMsgId,pcClientMsgId,iCreateTime,base_iRet);
	}
}
