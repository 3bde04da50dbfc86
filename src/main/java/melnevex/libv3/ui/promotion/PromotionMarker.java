package melnevex.libv3.ui.promotion;

/*
* Empty marker interface
 */
public interface PromotionMarker {

}
