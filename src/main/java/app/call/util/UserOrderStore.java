package app.call.util;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores sort orders, keyed by binder id.
 */
public final class UserOrderStore {
    @com.google.gson.annotations.SerializedName("orders")
    private Map<String, OrderSet> orders;

    /**
     * The map is created before the key is checked, so a call with an empty key still leaves an
     * empty map behind.
     */
    void addOrder(String userId, Order order) {
        Log.d("UserOrder", "add: binderId={}, order={}", userId, order);
        if (null == orders) {
            orders = new HashMap<>();
        }
        if (!TextUtils.isEmpty(userId)) {
            OrderSet orderSet = orders.get(userId);
            if (null == orderSet) {
                orderSet = new OrderSet();
                orders.put(userId, orderSet);
            }
            orderSet.setOrder(order);
        } else {
            Log.w("UserOrder", "add: empty user id!");
        }
    }

    public OrderSet findOrderSet(String binderId) {
        // Returns null when no map exists yet or the key is unknown.
        return null == orders ? null : orders.get(binderId);
    }

    public static final class OrderSet {
        @com.google.gson.annotations.SerializedName("file")
        private Order fileOrder;

        @com.google.gson.annotations.SerializedName("todo")
        private Order todoOrder;

        @com.google.gson.annotations.SerializedName("actions")
        private Order actionsOrder;

        public Order getActionsOrder() {
            return actionsOrder;
        }

        public Order getFileOrder() {
            return fileOrder;
        }

        void setOrder(Order order) {
            Log.d("UserOrder", "setOrder: order={}", order);
            final String orderBy = order.orderBy;
            switch (orderBy) {
                case "actions_alphabet":
                case "actions_due_date":
                case "creation_time":
                    actionsOrder = order;
                    break;
                case "alphabet":
                case "assignee":
                case "importance":
                case "due_date":
                    todoOrder = order;
                    break;
                case "date":
                case "name":
                case "type":
                    fileOrder = order;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Setters return this for chaining, as in new Order().setOrderBy("name").setAscending().
     * ascending starts false, so an order never set otherwise is descending.
     */
    public static final class Order {
        @com.google.gson.annotations.SerializedName("order_by")
        private String orderBy;               //order field
        @com.google.gson.annotations.SerializedName("asc")
        private boolean ascending;

        public Order setAscending() {
            ascending = true;
            return this;
        }

        public Order setOrderBy(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public Order setDescending() {
            ascending = false;
            return this;
        }

        public String getOrderBy() {
            return orderBy;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public String toString() {
            // Gives text such as "Order by name asc".
            return "Order by " + orderBy + " " + (ascending ? "asc" : "desc");
        }
    }
}
