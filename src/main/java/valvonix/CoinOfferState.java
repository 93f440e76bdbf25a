/*
 * Holds the coin offers parsed from a server payload and answers which of them a player may see
 * right now. read checks the whole payload into a local array and only then replaces offers and
 * the server clock pair, so a failed read keeps the previous state. Availability combines server
 * time, extrapolated from a nanosecond reading, with a level gate taken from "level_N" keys. next,
 * shortcuts and alternatives all walk offers in payload order through available, while the shown
 * set and the login flag carry state across calls.
 */
package valvonix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class CoinOfferState<T> {
	public static final String CAPABILITY = "coin-character-offers-v1";

	/**
	 * text and reward read from the same stream that read consumes, so they are called in wire
	 * order; quantity is called only for version 2 payloads and by default ignores the value.
	 */
	public interface Decoder<T>{
		String text()throws IOException;
		T reward()throws IOException;
		default void quantity(T reward,int quantity)throws IOException{
		}
	}
	public static final class Offer<T>{
		public String key,title;public long revision,price,expiresAt;
		public List<T> rewards;public int[] previews;
	}
	@SuppressWarnings("unchecked")
	public Offer<T>[] offers=new Offer[0];
	private long serverNow,receivedNanos;
	private final HashSet<String> shown=new HashSet<String>();
	private boolean loginPopupOpened;
	/**
	 * Ignores the shown set and returns the first available offer, but only on a first login
	 * before popupOpened has been called; after that it always returns null.
	 */
	public Offer<T> loginOffer(long nanos,int level,boolean firstLogin){
		return firstLogin&&!loginPopupOpened?next(nanos,level,false):null;
	}
	public void popupOpened(){loginPopupOpened=true;}
	@SuppressWarnings("rawtypes")
	public void read(DataInputStream in,Decoder<T> decoder,long nanos)throws IOException{
		if(in.readInt()!=0x43434F31)throw new IOException("Invalid coin offers magic");
		int version=in.readUnsignedByte();
		if(version!=1&&version!=2)throw new IOException("Invalid coin offers version");
		long now=in.readLong();int count=in.readUnsignedByte();
		if(now<0||count>10)throw new IOException("Invalid coin offers header");
		// The keys set rejects a second offer with the same key within one payload.
		Offer[] read=new Offer[count];HashSet<String> keys=new HashSet<String>();
		for(int i=0;i<count;i++){
			Offer<T> offer=new Offer<T>();offer.key=decoder.text();offer.revision=in.readLong();
			offer.title=decoder.text();offer.price=in.readLong();offer.expiresAt=in.readLong();
			// known limits keys to a fixed list, which also keeps available from parsing a
			// non-numeric suffix after "level_".
			if(!known(offer.key)||!keys.add(offer.key)||offer.revision<0||offer.price<0||
					offer.expiresAt<0||offer.title.length()>120)throw new IOException("Invalid coin offer");
			int rewards=in.readUnsignedByte();if(rewards<1||rewards>20)throw new IOException("Invalid coin reward count");
			offer.rewards=new ArrayList<T>(rewards);offer.previews=new int[rewards];
			for(int r=0;r<rewards;r++){T reward=decoder.reward();offer.rewards.add(reward);
				// Preview values are signed bytes and must stay within -1..25.
				offer.previews[r]=in.readByte();if(offer.previews[r]<-1||offer.previews[r]>25)throw new IOException("Invalid coin preview");
				if(version==2){int quantity=in.readInt();if(quantity<1)throw new IOException("Invalid coin quantity");
					decoder.quantity(reward,quantity);
				}
			}
			read[i]=offer;
		}
		// Any unread byte left in the stream fails the whole read before state is replaced.
		if(in.available()!=0)throw new IOException("Trailing coin offers data");
		offers=read;serverNow=now;receivedNanos=nanos;
	}
	public static boolean known(String key){
		return "after_first_topup".equals(key)||"level_20".equals(key)||"level_30".equals(key)||
				"level_40".equals(key)||"level_50".equals(key)||"level_60".equals(key)||isUpgrade(key);
	}
	public static boolean isUpgrade(String key){
		return"upgrade_fail_14".equals(key)||"upgrade_fail_16".equals(key)||
				"upgrade_fail_18".equals(key)||"upgrade_fail_20".equals(key);
	}
	/**
	 * Adds whole milliseconds elapsed since receipt to the server stamp: serverNow 1000 and
	 * 2_500_000 ns later gives 1002; a negative elapsed time is clamped to 0.
	 */
	public long now(long nanos){return serverNow+Math.max(0,(nanos-receivedNanos)/1_000_000L);}
	public boolean available(Offer<T> offer,long nanos,int level){
		// An expiresAt of 0 means the offer never expires.
		if(offer.expiresAt!=0&&now(nanos)>=offer.expiresAt)return false;
		// "level_30" needs level 30 or more; substring(6) drops the "level_" prefix.
		return!offer.key.startsWith("level_")||level>=Integer.parseInt(offer.key.substring(6));
	}
	/**
	 * Rewrites keys in place: first the caller's preferred keys that are still available, in their
	 * order, then other available offers in payload order until full; writing at count never
	 * passes reading at i because count is at most i. Unused slots are nulled.
	 */
	int shortcuts(long nanos,int level,String[] keys){
		int count=0;
		for(int i=0;i<keys.length;i++){
			@SuppressWarnings("rawtypes") Offer offer=find(keys[i]);
			if(offer!=null&&available(offer,nanos,level))keys[count++]=offer.key;
		}
		for(@SuppressWarnings("rawtypes") Offer offer:offers){
			if(count==keys.length)break;
			if(!available(offer,nanos,level))continue;
			boolean exists=false;for(int i=0;i<count;i++)exists|=offer.key.equals(keys[i]);
			if(!exists)keys[count++]=offer.key;
		}
		for(int i=count;i<keys.length;i++)keys[i]=null;
		return count;
	}
	/**
	 * Fills keys with available offers other than key and other, in payload order, nulls the rest
	 * and returns how many were written.
	 */
	int alternatives(String key,long nanos,int level,String[] keys,String other){
		int count=0;
		for(@SuppressWarnings("rawtypes") Offer offer:offers){
			if(count==keys.length)break;
			if(!offer.key.equals(key)&&!offer.key.equals(other)&&available(offer,nanos,level))keys[count++]=offer.key;
		}
		for(int i=count;i<keys.length;i++)keys[i]=null;
		return count;
	}
	public Offer<T> find(String key){
		for(Offer<T> offer:offers)if(offer.key.equals(key))return offer;
		return null;
	}
	/**
	 * With unseenOnly, offers whose key was passed to shown are skipped.
	 */
	public Offer<T> next(long nanos,int level,boolean unseenOnly){
		for(Offer<T> offer:offers)if(available(offer,nanos,level)&&(!unseenOnly||!shown.contains(offer.key)))return offer;
		return null;
	}
	public void shown(String key){shown.add(key);}
}
