package eu.obsalin.transportlocator.billing.util;

/** The owner of a BillingHelper, handed to it at creation; the helper asks nothing of it. */
public interface BillingCallback {
}
