/* Stand-in for the host platform: only the members this module calls. */
package kd.fi.bd.service.balance;

public class BalanceQueryExecutor {
}
