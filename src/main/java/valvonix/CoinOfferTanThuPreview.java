/*
 * Draws a preview popup with artwork or a fallback background, a price button and three sample
 * rewards. Positions come from a HinataPopupLayout when one is given (slot 0 close, slot 1 price,
 * slots 2 and up rewards), otherwise from CoinOfferTanThuLayout's proportional formulas. The decoded
 * image is static and shared with drawSkin, keyed on the identity of the PNG array, so only one
 * image is held at a time and disposeSkin releases it.
 */
package valvonix;

final class CoinOfferTanThuPreview extends PriviRio_Dialog {
	private static mImage art;
	private static byte[] cachedPng;
	private final byte[] png;
	private final HinataPopupLayout placement;
	/**
	 * A reward whose template lookup gives null is drawn as a null item.
	 */
	private final Item[] sampleRewards={
			new Item(277,true,50),
			new Item(435,true,1),
			new Item(811,true,1)
	};
	CoinOfferTanThuPreview(GameSrc p,int width){this(p,width,null,null);}
	CoinOfferTanThuPreview(GameSrc p,int width,HinataPopupLayout layout){this(p,width,layout,null);}
	CoinOfferTanThuPreview(GameSrc p,int width,HinataPopupLayout layout,byte[] artPng){
		placement=layout;png=artPng;this.parent=p;dialogType=2;
		// Height follows the art's aspect ratio for the given width.
		setSize(width,CoinOfferTanThuLayout.artHeight(width));
		createButton(placement==null?CoinOfferTanThuLayout.contentCenter(this.width)-CoinOfferTanThuLayout.PRICE_WIDTH/2
				:placement.x(1,this.width),
			placement==null?CoinOfferTanThuLayout.priceY(this.height):placement.y(1,this.height),
			"1.000 coin",this,1000,15).setSize(CoinOfferTanThuLayout.PRICE_WIDTH,CoinOfferTanThuLayout.PRICE_HEIGHT);
	}
	@Override public PriviRio_Button createCloseButton(){
		return createButton(placement==null?CoinOfferTanThuLayout.closeX(width):placement.x(0,width),
			placement==null?CoinOfferTanThuLayout.closeY(height):placement.y(0,height),"",this,-7,6);
	}
	@Override public void onCommandFrom(int action,Object value,PriviRio_ActionSource source){}
	@Override public void onCommand(int action,Object value){}
	@Override public void update(){}
	@Override public void paint(Graphics g){
		loadArt(png);int top=CoinOfferTanThuLayout.rewardsY(height);
		// The art is stretched to width and height multiplied by the zoom level.
		if(png!=null&&art!=null){int s=DataCenter.gI().zoomLevel;
			g.drawRegion(art,0,0,art.width,art.height,0,0,0,width*s,height*s,0);
		}else{
			g.setColor(0x6B240E);g.fillRect(0,0,width,height);text(g,"Ưu đãi Tân Thủ cùng Hinata",width/2,8);
		}int slot=CoinOfferTanThuLayout.REWARD_STEP,x=CoinOfferTanThuLayout.contentCenter(width)-(((sampleRewards.length-1)*slot+30)/2);
		for(int i=0;i<sampleRewards.length;i++){Item item=sampleRewards[i];
			drawRewardWithoutLevel(g,placement==null?x+i*slot:placement.x(i+2,width),
				placement==null?top:placement.y(i+2,height),item.getItemTemplate()==null?null:item,false);
		}
	}
	private static void text(Graphics g,String s,int x,int y){
		mFont.drawString(mFont.bold,g,s,x,y,2,-6489,-13098224);
	}
	private static void loadArt(byte[] bytes){
		// Compares by reference: the same array skips decoding, a different one first disposes the
		// old image.
		if(bytes==null||bytes==cachedPng)return;disposeSkin();cachedPng=bytes;
		art=mImage.createImage(bytes,0,bytes.length);
	}
	static boolean drawSkin(Graphics g,byte[] bytes,int width,int height){
		// Returns false when there are no bytes or decoding gave no image, so the caller can draw
		// something else.
		loadArt(bytes);if(bytes==null||art==null)return false;
		int s=DataCenter.gI().zoomLevel;g.drawRegion(art,0,0,art.width,art.height,0,0,0,width*s,height*s,0);
		return true;
	}
	static void disposeSkin(){
		// The image is removed from Canvas.vImage and cleaned before the reference is dropped.
		if(art!=null){Canvas.vImage.removeElement(art);art.dispose();art=null;}
		cachedPng=null;
	}
}
