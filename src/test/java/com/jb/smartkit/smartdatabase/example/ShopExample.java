/*
 * Runs a small shop through SmartDatabase under Robolectric: customers and their orders are
 * inserted, queried, counted, updated, deleted, printed as JSON and posted to a server. The order
 * helper inserts each order, which also saves the new customer it references, so customer keys
 * exist before the queries run. Results go to standard output instead of assertions. The send step
 * waits up to 30 seconds for its callback and continues either way before closing the database.
 */
package com.jb.smartkit.smartdatabase.example;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.database.Query;
import com.jb.smartkit.smartdatabase.database.SmartDatabase;
import com.jb.smartkit.smartdatabase.database.SmartModel;
import com.jb.smartkit.smartdatabase.database.SmartQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with SmartDatabase, with Robolectric as the Android device.
 * Sends to the url of the system property "server" (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ShopExample {

    @TableName("customer")
    public static class Customer extends SmartModel {
        @Column(value = "id", primaryKey = true)
        public long id;
        @Column("name")
        public String name;
    }

    /**
     * The table is named orders because ORDER is an SQL keyword; the Customer field becomes a
     * reference column.
     */
    @TableName("orders")
    public static class Order extends SmartModel {
        @Column(value = "id", primaryKey = true)
        public long id;
        @Column("item")
        public String item;
        @Column("price")
        public double price;
        @Column("customer")
        public Customer customer;
    }

    private static Order order(Customer customer, String item, double price) {
        Order order = new Order();
        order.customer = customer;
        order.item = item;
        order.price = price;
        order.insert(); // saves the customer first when it is new
        return order;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // Opens shop.db at version 1 with no upgrade class and no asset, registering both models.
        SmartDatabase database = SmartDatabase.open(RuntimeEnvironment.getApplication(), "shop.db", null, 1, null, Customer.class, Order.class);
        Customer ann = new Customer();
        ann.name = "Ann";
        Customer bob = new Customer();
        bob.name = "Bob";
        // Ann gets a book at 12.5 and a pen at 2, and Bob gets a lamp at 30.
        Order book = order(ann, "book", 12.5);
        Order pen = order(ann, "pen", 2);
        Order lamp = order(bob, "lamp", 30);

        // Under 20, ordered by price, gives the pen at 2 and then the book at 12.5. Each loaded
        // customer is expected to carry only its key, which is all that is printed.
        List<Order> cheap = new Query<>(Order.class).whereLess("price", 20).orderBy("price").findList();
        for (Order order : cheap) {
            System.out.println("under 20: " + order.item + " " + order.price + " for customer " + order.customer.id);
        }
        // The book at 12.5 and the lamp at 30 are over 10, so this prints 2.
        System.out.println("orders over 10: " + database.countWhere(Order.class, "price > 10"));
        pen.price = 2.5;
        System.out.println("pen updated: " + pen.update());
        // After the lamp is deleted, the book and the pen remain, so 2 orders are left.
        System.out.println("lamp deleted: " + lamp.delete() + ", orders left: " + database.countTable(Order.class));
        System.out.println("book as JSON: " + book.toJSON());

        final CountDownLatch sent = new CountDownLatch(1);
        // The url comes from the server system property, and both orders go out in one request.
        database.sendInBackground(System.getProperty("server"), new SmartQuery.CallbackResult() {
            @Override
            public void onResult(boolean result) {
                System.out.println("sent book and pen: " + result);
                sent.countDown();
            }
        }, book, pen);
        // await returns after 30 seconds even if the callback never ran, so the example does not
        // hang.
        sent.await(30, TimeUnit.SECONDS);
        database.close();
    }
}
