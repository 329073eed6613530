/*
 * Holds a user's coupon as read from a server reply, with its terms in a nested Props object.
 * There are only getters, so values come from the reply or stay at their defaults.
 */
package cc.dorledex.major1.entity;

/**
 * A coupon of the user. giftable: 0 not giftable, 1 and 2 giftable. expireTime in ms.
 */
public class Coupon {

    private long id;
    private String title;
    private long expireTime;
    private int giftable;
    /**
     * Null when the reply has no props object.
     */
    private Props props;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public int getGiftable() {
        return giftable;
    }

    public Props getProps() {
        return props;
    }

    /**
     * Terms of a coupon: the fee taken off once the price reaches reachedPrice.
     */
    public static class Props {

        /**
         * Kept as text, not a number, as are fee and desc.
         */
        private String reachedPrice;
        private String fee;
        private String desc;

        public String getReachedPrice() {
            return reachedPrice;
        }

        public String getFee() {
            return fee;
        }

        public String getDesc() {
            return desc;
        }
    }
}
