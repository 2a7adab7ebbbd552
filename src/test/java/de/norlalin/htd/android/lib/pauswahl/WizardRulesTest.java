package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.ConnectorRouter;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket2;
import de.norlalin.htd.android.payment.PaymentMethod;

/** The rules the wizard and the payment screen rest on: step order, bit masks, prices, coupon cover. */
public class WizardRulesTest extends PurchaseTestBase {

	private static Node xml(String s) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes("UTF-8"))).getDocumentElement();
	}

	private static BaseFragment step(Boolean abo, int... next) {
		return ParamSelector.createStep(TicketArguments.toBundle(new TicketArguments.Builder()
				.setCurrTicket(ConnectorRouter.getSelection().serialize()).setNextParams(next).setAbo(abo).build()), null);
	}

	@Test
	public void stepOrderAndBitMasks() throws Exception {
		toMainMenu(); // the tariff of region 54 is loaded
		Ticket2 ticket = new Ticket2();
		ConnectorRouter.setSelection(ticket);
		BaseFragment first = step(null, 1, 3, 4);
		assertTrue(first instanceof AreaSelectionFragment);
		assertEquals(3, TicketArguments.fromBundle(first.getArguments()).getNextParams()[0]);
		// a filled column is skipped: area and users are set, so comfort comes next
		ticket.filled[1] = true;
		ticket.filled[3] = true;
		BaseFragment next = step(null, 1, 3, 4);
		assertTrue(next instanceof ComfortSelectionFragment);
		assertEquals(0, TicketArguments.fromBundle(next.getArguments()).getNextParams().length);
		// nothing left: the payment screen; subscriptions take their own steps
		assertTrue(step(null) instanceof PaymentSelectionFragment);
		assertTrue(step(Boolean.TRUE, 2) instanceof de.norlalin.htd.android.lib.wswabo.AboTicketTimeFragment);

		// bit masks: one index per column, a filter narrows, an empty result keeps the filter
		ticket.setBitIndex(1, 2);
		assertEquals(4L, ticket.getParam(1));
		assertTrue(ticket.matchesBit(4L, 1));
		assertFalse(ticket.matchesBit(6L, 1));
		ticket.bits[4] = 3L;
		ticket.filterParam(4, 2L);
		assertEquals(2L, ticket.getParam(4));
		ticket.filterParam(4, 1L);
		assertEquals(1L, ticket.getParam(4));
		// serialised between the steps, the selection comes back the same
		Ticket2 copy = new Ticket2();
		copy.parseFrom(ticket.serialize());
		assertEquals(4L, copy.getParam(1));
		assertEquals(1L, copy.getParam(4));
		assertTrue(copy.filled[1] && copy.filled[3]);
	}

	@Test
	public void priceParsingAndCouponCover() throws Exception {
		PriceInfo price = new PriceInfo(xml("<preisAuskunftProzessResponse><available>true</available><preis>2,80</preis><servicefee_mno>0,20</servicefee_mno>"
				+ "<total_price>3,00</total_price><waehrung>EUR</waehrung><berechtigungen><berechtigung>Einzelfahrt#01=Einzelfahrt#02=Stadtgebiet Talbach</berechtigung></berechtigungen>"
				+ "</preisAuskunftProzessResponse>"));
		assertEquals(new BigDecimal("3.00"), price.getPriceDecimal());
		assertEquals("280", price.getPriceDigits());
		assertEquals("EUR", price.getCurrency());
		assertEquals("Stadtgebiet Talbach", price.getValueMap().iterator().next().get("02"));

		// a coupon pays alone only when its balance covers the total price, else the split dialog is offered
		PaymentMethod coupon = new PaymentMethod(xml("<paymentMethod><id>C1</id><paymentSystem>COUPON</paymentSystem><type>COUPON</type><balance>3,00</balance></paymentMethod>"));
		assertTrue(coupon.isBalanceAtLeast(price.getPriceDecimal()));
		PaymentMethod small = new PaymentMethod(xml("<paymentMethod><id>C2</id><paymentSystem>COUPON</paymentSystem><type>COUPON</type><balance>1,00</balance></paymentMethod>"));
		assertFalse(small.isBalanceAtLeast(price.getPriceDecimal()));
		assertEquals(new BigDecimal("2.00"), price.getPriceDecimal().subtract(small.getBalanceAsDecimal()));
		PaymentMethod prepaid = new PaymentMethod(xml("<paymentMethod><id>P1</id><paymentSystem>LOGPAY</paymentSystem><type>PREPAY</type><accountBalanceValue>20.00€</accountBalanceValue></paymentMethod>"));
		assertTrue(prepaid.hasPositiveBalance());
	}
}
