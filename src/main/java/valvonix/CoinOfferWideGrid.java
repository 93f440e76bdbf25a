/*
 * Maps a reward index to a grid cell: the first six fill a three-wide, two-high block row by row,
 * and later ones fill extra two-high columns to the right. Up to six rewards use layout slots
 * directly; more are squeezed between the first reward slot and 68% of the width.
 */
package valvonix;

/** Grid positions for coin offer rewards in the wide popup layout. */
final class CoinOfferWideGrid {
	static final int CAPACITY=12,CELL=30,STEP=34;
	/**
	 * Index 7 maps to column 3, row 1; index 8 to column 4, row 0.
	 */
	static int column(int i){return i<6?i%3:3+(i-6)/2;}
	static int row(int i){return i<6?i/3:(i-6)%2;}
	static int columns(int n){return 3+(Math.max(0,n-6)+1)/2;}
	static int skinX(HinataPopupLayout layout,int width,int i,int n){
		int c=column(i);if(n<=6)return layout.x(2+c,width);
		// With n above 6 there are at least four columns, so the divisor is nonzero; step stays
		// between 32 and 34.
		int columns=columns(n),right=width*68/100,step=Math.max(32,Math.min(STEP,(right-layout.x(2,width)-CELL)/(columns-1)));
		int start=Math.max(0,Math.min(layout.x(2,width),right-CELL-(columns-1)*step));return start+c*step;
	}
	static int skinY(HinataPopupLayout layout,int height,int i,int n){
		if(n<=6)return layout.y(2+column(i),height)+row(i)*STEP;
		int base=layout.y(2,height),bottom=layout.y(1,height),top=Math.max(0,Math.min(base,bottom-STEP-CELL-2));
		return top+row(i)*STEP;
	}
	private CoinOfferWideGrid(){}
}
