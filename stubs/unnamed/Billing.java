/*
 * One static flag answers every pay call; each call also bumps requests.
 */
package unnamed;

/**
 * Stand-in for the vendor's billing service (payment for the shop rows and the script purchase
 * checkpoints), which is not rebuilt. It sends nothing and answers "not paid"; only a test's own
 * call to setPaid may make it answer "paid".
 */
public final class Billing
{
	private static boolean paid = false;

	/** How many payments were asked for. */
	public static int requests = 0;

	/** Asks to pay for product with the given description; true means paid. */
	public static boolean pay(int product, String description)
	{
		requests++;
		return paid;
	}

	/** For tests only: nothing in src/main calls it. */
	public static void setPaid(boolean answer)
	{
		paid = answer;
	}
}
