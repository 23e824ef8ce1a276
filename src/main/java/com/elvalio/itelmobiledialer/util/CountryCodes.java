package com.elvalio.itelmobiledialer.util;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.util.Arrays;
import java.util.Locale;

/** Countries by ISO code with their international dialling codes and flags. */
public final class CountryCodes {

    // ISO 3166 code followed by the ITU dialling code
    private static final String TABLE =
            "af93 al355 dz213 as1684 ad376 ao244 ai1264 ag1268 ar54 am374 aw297 au61 at43 az994 bs1242 bh973"
            + " bd880 bb1246 by375 be32 bz501 bj229 bm1441 bt975 bo591 ba387 bw267 br55 bn673 bg359 bf226"
            + " bi257 kh855 cm237 ca1 cv238 ky1345 cf236 td235 cl56 cn86 co57 km269 cg242 cd243 ck682 cr506"
            + " ci225 hr385 cu53 cy357 cz420 dk45 dj253 dm1767 do1809 ec593 eg20 sv503 gq240 er291 ee372"
            + " et251 fo298 fj679 fi358 fr33 gf594 pf689 ga241 gm220 ge995 de49 gh233 gi350 gr30 gl299 gd1473"
            + " gp590 gu1671 gt502 gn224 gw245 gy592 ht509 hn504 hk852 hu36 is354 in91 id62 ir98 iq964 ie353"
            + " il972 it39 jm1876 jp81 jo962 kz7 ke254 ki686 kp850 kr82 kw965 kg996 la856 lv371 lb961 ls266"
            + " lr231 ly218 li423 lt370 lu352 mo853 mk389 mg261 mw265 my60 mv960 ml223 mt356 mh692 mq596"
            + " mr222 mu230 mx52 fm691 md373 mc377 mn976 me382 ms1664 ma212 mz258 mm95 na264 nr674 np977 nl31"
            + " nc687 nz64 ni505 ne227 ng234 no47 om968 pk92 pw680 ps970 pa507 pg675 py595 pe51 ph63 pl48"
            + " pt351 pr1787 qa974 re262 ro40 ru7 rw250 kn1869 lc1758 vc1784 ws685 sm378 st239 sa966 sn221"
            + " rs381 sc248 sl232 sg65 sk421 si386 sb677 so252 za27 ss211 es34 lk94 sd249 sr597 sz268 se46"
            + " ch41 sy963 tw886 tj992 tz255 th66 tl670 tg228 to676 tt1868 tn216 tr90 tm993 tc1649 tv688"
            + " ug256 ua380 ae971 gb44 us1 uy598 uz998 vu678 ve58 vn84 vg1284 vi1340 ye967 zm260 zw263";

    /**
     * The three arrays are parallel and in table order: index i of each describes the same
     * country.
     */
    public static final String[] isoCodes;
    public static final String[] dialCodes;
    public static final int[] flagIds;

    static {
        // The split is on runs of spaces, so a doubled space yields no empty entry. A leading
        // space would still give an empty first entry, and substring(0, 2) would then throw. Each
        // entry is two ISO letters, then the code: "gb44" gives "gb" and "44".
        String[] entries = TABLE.split(" +");
        isoCodes = new String[entries.length];
        dialCodes = new String[entries.length];
        flagIds = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            isoCodes[i] = entries[i].substring(0, 2);
            dialCodes[i] = entries[i].substring(2);
            // Every entry shares the one drawable R.drawable.flag.
            flagIds[i] = R.drawable.flag;
        }
    }

    private CountryCodes() {
    }

    /** Index of a country by its ISO code, or -1. */
    public static int findIndex(String iso) {
        // The table holds lower-case codes. Lower-casing with Locale.US keeps "IN" as "in"; a
        // Turkish default locale would give a dotless i and miss.
        return iso == null ? -1 : Arrays.asList(isoCodes).indexOf(iso.toLowerCase(Locale.US));
    }

    /** The longest dialling code an international number starts with, or null. */
    public static String dialCodeOf(String number) {
        String found = null;
        for (String code : dialCodes) {
            // The longest match wins because codes share prefixes. "16841234" starts with both "1"
            // and "1684", and yields "1684". The number must be digits only, with no "+" or "00",
            // and must not be null.
            if (number.startsWith(code) && (found == null || code.length() > found.length())) {
                found = code;
            }
        }
        return found;
    }
}
