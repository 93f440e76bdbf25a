/*
 * Proportional layout formulas for the preview popup, scaled to a 1735 by 906 art, plus account
 * gates for showing it.
 */
package valvonix;

/** Layout and eligibility helpers for the Ưu đãi Tân Thủ preview. */
final class CoinOfferTanThuLayout {
	static final boolean ENABLED=true;static final int ART_WIDTH=1735,ART_HEIGHT=906;
	static final int MIN_WIDTH=179,REWARD_STEP=34,PRICE_WIDTH=100,PRICE_HEIGHT=22,CLOSE_SIZE=22;
	static int closeX(int screenWidth){return screenWidth*957/1000-CLOSE_SIZE-2;} static int closeY(int screenHeight){return screenHeight*188/1000+2;}
	static int contentCenter(int popupWidth){return popupWidth*37/100;} static int priceY(int popupHeight){return popupHeight*902/1000-PRICE_HEIGHT-4;}
	/**
	 * Puts rewards at 54% of height but at least 33 pixels above the price: height 200 gives
	 * priceY 154, so min(108,121)=108.
	 */
	static int rewardsY(int popupHeight){return Math.min(popupHeight*54/100,priceY(popupHeight)-33);}
	static boolean eligible(boolean activatedByServer,String account,int character,int status){
		return activatedByServer&&"admin".equals(account)&&(character==2907||character==2927)&&status==2;
	}
	static boolean adminAccount(String account,boolean activatedByServer){return activatedByServer&&(account==null||account.isEmpty()||"admin".equals(account));}
	/**
	 * Width 347 gives 906*347/1735=181.2, rounded to 181.
	 */
	static int artHeight(int width){return Math.round(ART_HEIGHT*width/(float)ART_WIDTH);}
	static int width(int screenWidth,int screenHeight){
		// Caps width at 440, at screen width minus 16 and at what the height minus 44 allows; then
		// takes 70% rounded and keeps the art's height within screenHeight-16.
		int base=Math.max(0,Math.min(440,Math.min(screenWidth-16,(screenHeight-44)*ART_WIDTH/ART_HEIGHT)));
		int heightBase=Math.max(0,screenHeight-16);return Math.min((base*70+50)/100,heightBase*ART_WIDTH/ART_HEIGHT);
	}
	private CoinOfferTanThuLayout(){}
}
