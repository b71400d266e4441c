/*
 * Robolectric tests of FontResourceParser.parse on two compiled font XML files. One is a family of
 * local font files, read into FontFile entries with resource id, file name, weight, italic flag,
 * TTC index and variation settings. The other is a provider family, whose request, weight, timeout
 * and certificate sets are checked. loadCertificates is also called on its own, with an array id
 * and with 0.
 */
package resource.parse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.prinenex.recoder.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.FontProviderRequest;

@RunWith(RobolectricTestRunner.class)
public class FontResourceParserTest {
	private final Resources res = RuntimeEnvironment.getApplication().getResources();

	@Test
	public void readsFamilyOfFontFiles() throws Exception {
		// parse returns one common type, so the cast states which kind of family the parser built;
		// a different kind would fail here with ClassCastException.
		FontResourceParser.FontFile[] fonts = ((FontResourceParser.FontFamilyArray) FontResourceParser.parse(
				this.res.getXml(R.font.mono_family), this.res)).getFonts();
		assertEquals(2, fonts.length);
		// The first font uses the framework's attributes, the second the app's own.
		assertEquals(R.font.dejavu_sans_mono_oblique, fonts[0].getResourceId());
		// Only the end of the file name is checked, not the whole path.
		assertTrue(fonts[0].getFileName().endsWith("dejavu_sans_mono_oblique.ttf"));
		assertEquals(400, fonts[0].getWeight());
		assertTrue(fonts[0].isItalic());
		// Both entries name the same font file and differ only in their attributes: weight 700,
		// not italic, TTC index 1 and a 'wght' axis set to 700.
		assertEquals(R.font.dejavu_sans_mono_oblique, fonts[1].getResourceId());
		assertEquals(700, fonts[1].getWeight());
		assertFalse(fonts[1].isItalic());
		assertEquals(1, fonts[1].getTtcIndex());
		assertEquals("'wght' 700", fonts[1].getVariationSettings());
	}

	@Test
	public void readsProviderFamilyWithCertificates() throws Exception {
		FontResourceParser.ProviderFontFamily family = (FontResourceParser.ProviderFontFamily) FontResourceParser.parse(
				this.res.getXml(R.font.provider_family), this.res);
		assertEquals(1, family.getWeight());
		assertEquals(500, family.getTimeout());
		FontProviderRequest request = family.getRequest();
		assertEquals("com.example.fontprovider", request.getProviderAuthority());
		assertEquals("com.example.fontprovider", request.getProviderPackage());
		assertEquals("DejaVu Sans Mono", request.getQuery());
		// The certificates come from the family XML and must match the release array read directly
		// at 112.
		assertCerts(request.getCertificates());
		// A single string array is one certificate set; no id gives none.
		assertCerts(FontResourceParser.loadCertificates(this.res, R.array.font_certs_release));
		assertTrue(FontResourceParser.loadCertificates(this.res, 0).isEmpty());
	}

	/**
	 * The certificates are a list of sets, each set a list of byte arrays; exactly one set holding
	 * one certificate {1, 2, 3} is expected. The raw List types need the unchecked casts.
	 */
	private static void assertCerts(List certs) {
		assertEquals(1, certs.size());
		List set = (List) certs.get(0);
		assertEquals(1, set.size());
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) set.get(0));
	}
}
