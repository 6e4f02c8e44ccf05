package stubserver;

/** Marks an order paid, which only a test may do: the stand-in server loads every seed order unpaid and pays none. */
public final class PaidOrder {
    private PaidOrder() {
    }

    /** Marks the patient's order with the doctor paid, adding one when there is none. */
    public static void mark(StubServer server, int patientId, int doctorId) {
        synchronized (server) {
            StubServer.Order order = new StubServer.Order();
            for (StubServer.Order o : server.orders) {
                if (o.patientId == patientId && o.doctorId == doctorId) {
                    o.paid = true;
                    return;
                }
                order.orderId = Math.max(order.orderId, o.orderId + 1);
            }
            order.patientId = patientId;
            order.doctorId = doctorId;
            order.paid = true;
            server.orders.add(order);
        }
    }
}
