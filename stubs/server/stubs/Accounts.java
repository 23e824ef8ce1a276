// Stand-in for the operator's subscriber database: the accounts the stand-in servers share
// (the switch registers them, top-up and mobile money charge them, billing credits them).
package stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Accounts {
    public static final class Account {
        public final String number;
        public volatile String password;
        public volatile double balance;
        public final String currency;

        Account(String number, String password, double balance, String currency) {
            this.number = number;
            this.password = password;
            this.balance = balance;
            this.currency = currency;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();

    public Account add(String number, String password, double balance, String currency) {
        Account account = new Account(number, password, balance, currency);
        accounts.put(number, account);
        return account;
    }

    /** The account of a number, or null. */
    public Account get(String number) {
        return number == null ? null : accounts.get(number);
    }

    /** Takes amount from the balance; false, and nothing taken, when the balance is short. */
    public synchronized boolean charge(String number, double amount) {
        Account account = get(number);
        if (account == null || account.balance < amount) {
            return false;
        }
        account.balance -= amount;
        return true;
    }

    public synchronized void credit(String number, double amount) {
        get(number).balance += amount;
    }
}
