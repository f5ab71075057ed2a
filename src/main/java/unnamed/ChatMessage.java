package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.media.PlayerListener;

public class ChatMessage implements StanzaHandler, Runnable, PlayerListener, ChatListener, Renderable, ActionListener {
	public static final int[] values;
	public static final Font primaryFont;
	public static final Font secondaryFont;
	private static AccountInfo session;
	private static int counter;
	public static int state;

	/**
	 * Sends a stream-initiation file-transfer offer to the given recipients,
	 * optionally tagged as a voice message with its duration.
	 */
	public void sendFileOffer(Contact2[] recipients, String fileName, String fileSize,
			String description, String streamId, boolean isVoiceMessage, long duration) {
		// The sender comes from the static session, which must be set before this is called.
		String from = session.getJid();

		IqStanza iq = new IqStanza();
		iq.setAttribute("type", "set");
		iq.setAttribute("to", "saf." + AccountInfo.getDomain());
		iq.setAttribute("from", from);
		// The id embeds streamId, so offers with different stream ids carry different stanza ids.
		iq.setAttribute("id", "Nimbuzz_FT_StreamInitiation_" + streamId);

		XmlElement siElem = new XmlElement("si", null, null);
		siElem.setAttribute("xmlns", "http://jabber.org/protocol/si");
		siElem.setAttribute("id", streamId);
		siElem.setAttribute("profile", "http://jabber.org/protocol/si/profile/file-transfer");

		// The suffix check is case-sensitive, so ".AMR" gets no mime-type. A null file name also
		// skips it.
		if (fileName != null && fileName.endsWith(".amr")) {
			siElem.setAttribute("mime-type", "audio/amr");
		}

		iq.addChild(siElem);

		XmlElement addressesElem = new XmlElement("addresses", null, null);
		addressesElem.setAttribute("xmlns", "http://jabber.org/protocol/address");
		siElem.addChild(addressesElem);

		// Each recipient gets one address element. An empty array still sends an empty addresses
		// element.
		for(int i = 0; i < recipients.length; i++) {
			XmlElement addr = new XmlElement("address", null, null);
			addr.setAttribute("type", "to");
			addr.setAttribute("jid", recipients[i].jid);
			addressesElem.addChild(addr);
		}

		XmlElement fileElem = new XmlElement("file", null, null);
		fileElem.setAttribute("xmlns", "http://jabber.org/protocol/si/profile/file-transfer");
		fileElem.setAttribute("name", fileName);
		fileElem.setAttribute("size", fileSize);
		siElem.addChild(fileElem);

		// A null description leaves out the desc element entirely.
		if (description != null) {
			String escaped = escapeXml(description);
			XmlElement descElem = new XmlElement("desc", null, null);
			descElem.appendText(escaped);
			fileElem.addChild(descElem);
		}

		// The voice tags form is nested inside the file element, not the feature element. Its
		// duration value is the output of formatSeconds.
		if (isVoiceMessage) {
			XmlElement xElem = new XmlElement("x", null, null);
			xElem.setAttribute("xmlns", "jabber:x:data");
			xElem.setAttribute("type", "result");
			fileElem.addChild(xElem);

			XmlElement tagsField = new XmlElement("field", null, null);
			tagsField.setAttribute("var", "tags");
			xElem.addChild(tagsField);

			XmlElement tagValue = new XmlElement("value", null, null);
			tagValue.appendText("voicemessage");
			tagsField.addChild(tagValue);

			XmlElement durField = new XmlElement("field", null, null);
			durField.setAttribute("var", "duration");
			xElem.addChild(durField);

			XmlElement durValue = new XmlElement("value", null, null);
			durValue.appendText(formatSeconds(duration));
			durField.addChild(durValue);
		}

		XmlElement featureElem = new XmlElement("feature", null, null);
		featureElem.setAttribute("xmlns", "http://jabber.org/protocol/feature-neg");
		siElem.addChild(featureElem);

		XmlElement xForm = new XmlElement("x", null, null);
		xForm.setAttribute("xmlns", "jabber:x:data");
		xForm.setAttribute("type", "form");
		featureElem.addChild(xForm);

		XmlElement streamMethodField = new XmlElement("field", null, null);
		streamMethodField.setAttribute("var", "stream-method");
		streamMethodField.setAttribute("type", "list-multi");
		xForm.addChild(streamMethodField);

		XmlElement optElem = new XmlElement("option", null, null);
		streamMethodField.addChild(optElem);

		XmlElement valElem = new XmlElement("value", null, null);
		// This is the only stream-method option offered, so the recipient's answer can only choose
		// in-band bytestreams.
		valElem.appendText("http://jabber.org/protocol/ibb");
		optElem.addChild(valElem);

		sendPacket((XmlElement) iq);
	}

}
