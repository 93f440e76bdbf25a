/*
 * Builds command 122, sub-command 111 messages for coin offers and adapts a received message to
 * CoinOfferState.read. The byte after 111 selects the action: 0 announces a capability string, 1 a
 * purchase, 2 the panel capability. The decoder reads text and rewards from the same reader whose
 * stream state.read consumes, so fields interleave in wire order.
 */
package valvonix;

import java.io.IOException;

/** Versioned protocol 122/111 helpers. */
public final class CoinOfferWire {
	private CoinOfferWire(){}
	public static Message capability() throws IOException{return capability(false);}
	public static Message capability(boolean coinPackages)throws IOException{
		Message m=new Message(MessageDispatcher.FUNCTION);m.writeByte(111);m.writeByte(0);
		// false sends CoinOfferState.CAPABILITY, true the v2 string.
		m.writeUTF(coinPackages?"coin-character-offers-v2":CoinOfferState.CAPABILITY);return m;}
	public static Message quantityCapability()throws IOException{
		Message m=new Message(MessageDispatcher.FUNCTION);m.writeByte(111);m.writeByte(0);
		m.writeUTF("coin-character-offers-v3");return m;
	}
	public static Message hinataCapability()throws IOException{
		Message m=new Message(MessageDispatcher.FUNCTION);m.writeByte(111);m.writeByte(2);
		m.writeUTF("hinata-panel-v1");return m;
	}
	public static Message purchase(String key,long revision) throws IOException{
		Message m=new Message(MessageDispatcher.FUNCTION);m.writeByte(111);m.writeByte(1);
		// The purchase carries the key and the revision received with that offer.
		m.writeUTF(key);m.writeLong(revision);return m;
	}
	public static void read(CoinOfferState<Item> state,final Message m,long nanos)
			throws IOException{
		state.read(m.reader.dis,new CoinOfferState.Decoder<Item>(){
			@Override public String text()throws IOException{return m.reader.readUTF();}
			@Override public void quantity(Item item,int amount){item.setAmount(amount);}
			@Override public Item reward()throws IOException{
				// An id below 0 aborts the read with an IOException, so the state keeps its
				// previous offers.
				Item item=new Item();item.read(m);if(item.id<0)throw new IOException("Empty coin reward");return item;
			}
		},nanos);
	}
	/**
	 * The status string must be the whole remaining message.
	 */
	public static String status(Message m)throws IOException{String s=m.reader.readUTF();if(m.reader.dis.available()!=0)throw new IOException("Trailing coin status");return s;}
	/**
	 * ALREADY_PURCHASED counts as success like OK.
	 */
	public static boolean success(String s){return"OK".equals(s)||"ALREADY_PURCHASED".equals(s);}
}
