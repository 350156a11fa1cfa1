/*
 * Checks the script helpers against the loaded page: how runFunction quotes and escapes arguments,
 * how setAttribute handles quotes, newlines and null, how findViewByClass searches, and that a
 * script can call a method only when it is registered with that number of arguments.
 */
package com.jalnovex.pointvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ScrollView;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.junit.Test;

public class ScriptTest extends AppHarness {

	@Test
	public void runFunctionQuotesAndEscapesEachArgument() {
		launch("server");
		// Holds a quote, a backslash, a tab and CR LF, and each one must be escaped inside a
		// single-quoted script string.
		String value = "it's C:\\dir\tA\r\nB";
		MOMLHelper.runFunction(MainActivity.momlView.getRoot(), "function.root.echo", value);
		assertTrue(logged("runFunction script:::function.root.echo('it\\'s C:\\\\dir\\tA\\r\\nB')"));
		assertEquals(value, rootProperty("echoed"));
		// Non-string arguments are turned into text and quoted one by one.
		MOMLHelper.runFunction(MainActivity.momlView.getRoot(), "function.root.echo", 7, true);
		assertTrue(logged("runFunction script:::function.root.echo('7','true')"));
	}

	@Test
	public void setAttributeAssignsTheEscapedValueOrAnEmptyString() {
		launch("server");
		MOMLHelper.setAttribute(MainActivity.momlView.getRoot(), "title", "a 'b'\n");
		assertEquals("a 'b'\n", rootProperty("title"));
		// null is stored as the empty string.
		MOMLHelper.setAttribute(MainActivity.momlView.getRoot(), "title", null);
		assertEquals("", rootProperty("title"));
	}

	@Test
	public void findViewByClassSearchesTheViewThenItsChildren() {
		launch("server");
		MOMLView view = MainActivity.momlView;
		// The view itself is checked before its children.
		assertSame(view, MOMLHelper.findViewByClass(view, MOMLView.class));
		assertTrue(MOMLHelper.findViewByClass(view, DecoratedBarcodeView.class) instanceof DecoratedBarcodeView);
		assertNull(MOMLHelper.findViewByClass(view, ScrollView.class));
	}

	@Test
	public void onlyRegisteredMethodsWithTheirArgumentCountAreCalled() {
		launch("server");
		assertEquals("1", run("util.isExist('QRSCANNER')"));
		// The same method with no argument is refused, so the argument count is part of what is
		// registered.
		assertNull(run("util.isExist()"));
		assertTrue(logged("script util.isExist() refused"));
		// Refused calls return null and are logged; these two methods are not among the registered
		// ones.
		assertNull(run("util.getPackageList('com.example')"));
		assertTrue(logged("script util.getPackageList('com.example') refused"));
		assertNull(run("tcpClientComm.start('127.0.0.1','1','function.root.got')"));
		assertTrue(logged("script tcpClientComm.start('127.0.0.1','1','function.root.got') refused"));
	}
}
