package unnamed;

import java.io.DataInputStream;

/**
 * A paid offer from Fee.bin; its index in offers is its id.
 */
public final class Offer {
	public static Offer[] offers;

	public int id;
	public String name;
	public String description;
	public String successText;
	/** Number of messages, the price. */
	public int messageCount;
	public int pricePerMessage;
	/** 1 asks for confirmation before sending. */
	public int confirmType;

	/** Fee.bin: u16 N, then N x {UTF name, description, successText; s16 messageCount, pricePerMessage; s8 confirmType}. */
	public static void load(String path) {
		DataInputStream in = GameCanvas.openResource(path);
		try {
			offers = new Offer[in.readUnsignedShort()];
			for (int i = 0; i < offers.length; ++i) {
				Offer o = new Offer();
				o.id = i;
				o.name = in.readUTF();
				o.description = in.readUTF();
				o.successText = in.readUTF();
				o.messageCount = in.readShort();
				o.pricePerMessage = in.readShort();
				o.confirmType = in.readByte();
				offers[i] = o;
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
