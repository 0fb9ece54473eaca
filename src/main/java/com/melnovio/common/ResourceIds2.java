/*
 * Holds int constants grouped into twelve nested classes, each tagged with one androidx
 * resource-type annotation so that Android lint can flag a value passed where a different resource
 * kind is expected. Taken together, the groups fill the range 1 to 469 with no gap, and no value
 * appears in two groups. Each nested class name gives the smallest value that group holds. Every
 * member is a public static final int set from a literal, so the compiler copies the number into
 * each class that reads it, and readers keep no run-time link back to this class.
 */
package com.melnovio.common;

/**
 * Integer resource identifiers, one nested class per resource kind.
 */
public final class ResourceIds2 {
    /**
     * StyleableRes group of 26 constants, a to z, running from 444 to 469 in steps of one per
     * letter. It begins right after the style group, which ends at 443, and it holds the largest
     * values in the whole class. A letter's value is 444 plus that letter's zero-based place in
     * the alphabet, so m, at place 12, gives 456.
     */
    public static final class IdsFrom444 {
        /**
         * The annotation only tells tooling what kind of resource the int is meant to be. It does
         * not change the value or restrict which code may read it.
         */
        @androidx.annotation.StyleableRes public static final int a = 444;
        @androidx.annotation.StyleableRes public static final int b = 445;
        @androidx.annotation.StyleableRes public static final int c = 446;
        @androidx.annotation.StyleableRes public static final int d = 447;
        @androidx.annotation.StyleableRes public static final int e = 448;
        @androidx.annotation.StyleableRes public static final int f = 449;
        @androidx.annotation.StyleableRes public static final int g = 450;
        @androidx.annotation.StyleableRes public static final int h = 451;
        @androidx.annotation.StyleableRes public static final int i = 452;
        @androidx.annotation.StyleableRes public static final int j = 453;
        @androidx.annotation.StyleableRes public static final int k = 454;
        @androidx.annotation.StyleableRes public static final int l = 455;
        @androidx.annotation.StyleableRes public static final int m = 456;
        @androidx.annotation.StyleableRes public static final int n = 457;
        @androidx.annotation.StyleableRes public static final int o = 458;
        @androidx.annotation.StyleableRes public static final int p = 459;
        @androidx.annotation.StyleableRes public static final int q = 460;
        @androidx.annotation.StyleableRes public static final int r = 461;
        @androidx.annotation.StyleableRes public static final int s = 462;
        @androidx.annotation.StyleableRes public static final int t = 463;
        @androidx.annotation.StyleableRes public static final int u = 464;
        @androidx.annotation.StyleableRes public static final int v = 465;
        @androidx.annotation.StyleableRes public static final int w = 466;
        @androidx.annotation.StyleableRes public static final int x = 467;
        @androidx.annotation.StyleableRes public static final int y = 468;
        /**
         * 469 is the highest value in the file, and every value from 1 to 469 is already taken by
         * some group. A new constant placed anywhere inside that range would repeat an existing
         * number.
         */
        @androidx.annotation.StyleableRes public static final int z = 469;
    }

    /**
     * StyleRes group of seven constants, a to g, covering 437 to 443. It starts right after the
     * last string value, E2 = 436, and ends just below the styleable group at 444, so it cannot
     * grow without colliding with a neighbouring group.
     */
    public static final class IdsFrom437 {
        /**
         * Because every value here is a compile-time constant, a changed number reaches other
         * classes only once they are recompiled. Until then, they keep the old value inlined.
         */
        @androidx.annotation.StyleRes public static final int a = 437;
        @androidx.annotation.StyleRes public static final int b = 438;
        @androidx.annotation.StyleRes public static final int c = 439;
        @androidx.annotation.StyleRes public static final int d = 440;
        @androidx.annotation.StyleRes public static final int e = 441;
        @androidx.annotation.StyleRes public static final int f = 442;
        /**
         * g = 443 is the last style value; 444 begins the styleable group.
         */
        @androidx.annotation.StyleRes public static final int g = 443;
    }

    /**
     * StringRes group of 187 constants covering 250 to 436, laid out in runs of 26 in this order:
     * a to z, A to Z, a0 to z0, A0 to Z0, a1 to z1, A1 to Z1, a2 to z2, and finally A2 to E2,
     * which stops after five. A value is 250, plus 26 times the run's zero-based place in that
     * order, plus the letter's zero-based place. D1 sits in run 5 at letter 3, so 250 + 130 + 3 =
     * 383. Declarations are sorted by name, not by value.
     */
    public static final class IdsFrom250 {
        /**
         * Uppercase A opens the second run at 250 + 26 = 276, one past z = 275. The lines for A,
         * A0, A1 and A2 rise by 52 each: 276, 328, 380, 432.
         */
        @androidx.annotation.StringRes public static final int A = 276;
        /**
         * 328 = 250 + 3 × 26, the start of the fourth run, directly after z0 = 327.
         */
        @androidx.annotation.StringRes public static final int A0 = 328;
        /**
         * 380 = 250 + 5 × 26, the start of the sixth run, one past z1 = 379.
         */
        @androidx.annotation.StringRes public static final int A1 = 380;
        /**
         * 432 = 250 + 7 × 26 opens the last run, which holds only A2 to E2 and so ends at 436.
         */
        @androidx.annotation.StringRes public static final int A2 = 432;
        @androidx.annotation.StringRes public static final int B = 277;
        @androidx.annotation.StringRes public static final int B0 = 329;
        @androidx.annotation.StringRes public static final int B1 = 381;
        @androidx.annotation.StringRes public static final int B2 = 433;
        @androidx.annotation.StringRes public static final int C = 278;
        @androidx.annotation.StringRes public static final int C0 = 330;
        @androidx.annotation.StringRes public static final int C1 = 382;
        @androidx.annotation.StringRes public static final int C2 = 434;
        @androidx.annotation.StringRes public static final int D = 279;
        @androidx.annotation.StringRes public static final int D0 = 331;
        @androidx.annotation.StringRes public static final int D1 = 383;
        @androidx.annotation.StringRes public static final int D2 = 435;
        @androidx.annotation.StringRes public static final int E = 280;
        @androidx.annotation.StringRes public static final int E0 = 332;
        @androidx.annotation.StringRes public static final int E1 = 384;
        /**
         * 436 is the highest string value; the style group picks up at 437.
         */
        @androidx.annotation.StringRes public static final int E2 = 436;
        /**
         * From F on, each uppercase letter has only its plain, 0 and 1 forms, because the A2 run
         * stops at E2. For example, F is 281, F0 is 333 and F1 is 385.
         */
        @androidx.annotation.StringRes public static final int F = 281;
        @androidx.annotation.StringRes public static final int F0 = 333;
        @androidx.annotation.StringRes public static final int F1 = 385;
        @androidx.annotation.StringRes public static final int G = 282;
        @androidx.annotation.StringRes public static final int G0 = 334;
        @androidx.annotation.StringRes public static final int G1 = 386;
        @androidx.annotation.StringRes public static final int H = 283;
        @androidx.annotation.StringRes public static final int H0 = 335;
        @androidx.annotation.StringRes public static final int H1 = 387;
        @androidx.annotation.StringRes public static final int I = 284;
        @androidx.annotation.StringRes public static final int I0 = 336;
        @androidx.annotation.StringRes public static final int I1 = 388;
        @androidx.annotation.StringRes public static final int J = 285;
        @androidx.annotation.StringRes public static final int J0 = 337;
        @androidx.annotation.StringRes public static final int J1 = 389;
        @androidx.annotation.StringRes public static final int K = 286;
        @androidx.annotation.StringRes public static final int K0 = 338;
        @androidx.annotation.StringRes public static final int K1 = 390;
        @androidx.annotation.StringRes public static final int L = 287;
        @androidx.annotation.StringRes public static final int L0 = 339;
        @androidx.annotation.StringRes public static final int L1 = 391;
        @androidx.annotation.StringRes public static final int M = 288;
        @androidx.annotation.StringRes public static final int M0 = 340;
        @androidx.annotation.StringRes public static final int M1 = 392;
        @androidx.annotation.StringRes public static final int N = 289;
        @androidx.annotation.StringRes public static final int N0 = 341;
        @androidx.annotation.StringRes public static final int N1 = 393;
        @androidx.annotation.StringRes public static final int O = 290;
        @androidx.annotation.StringRes public static final int O0 = 342;
        @androidx.annotation.StringRes public static final int O1 = 394;
        @androidx.annotation.StringRes public static final int P = 291;
        @androidx.annotation.StringRes public static final int P0 = 343;
        @androidx.annotation.StringRes public static final int P1 = 395;
        @androidx.annotation.StringRes public static final int Q = 292;
        @androidx.annotation.StringRes public static final int Q0 = 344;
        @androidx.annotation.StringRes public static final int Q1 = 396;
        @androidx.annotation.StringRes public static final int R = 293;
        @androidx.annotation.StringRes public static final int R0 = 345;
        @androidx.annotation.StringRes public static final int R1 = 397;
        @androidx.annotation.StringRes public static final int S = 294;
        @androidx.annotation.StringRes public static final int S0 = 346;
        @androidx.annotation.StringRes public static final int S1 = 398;
        @androidx.annotation.StringRes public static final int T = 295;
        @androidx.annotation.StringRes public static final int T0 = 347;
        @androidx.annotation.StringRes public static final int T1 = 399;
        @androidx.annotation.StringRes public static final int U = 296;
        @androidx.annotation.StringRes public static final int U0 = 348;
        @androidx.annotation.StringRes public static final int U1 = 400;
        @androidx.annotation.StringRes public static final int V = 297;
        @androidx.annotation.StringRes public static final int V0 = 349;
        @androidx.annotation.StringRes public static final int V1 = 401;
        @androidx.annotation.StringRes public static final int W = 298;
        @androidx.annotation.StringRes public static final int W0 = 350;
        @androidx.annotation.StringRes public static final int W1 = 402;
        @androidx.annotation.StringRes public static final int X = 299;
        @androidx.annotation.StringRes public static final int X0 = 351;
        @androidx.annotation.StringRes public static final int X1 = 403;
        @androidx.annotation.StringRes public static final int Y = 300;
        @androidx.annotation.StringRes public static final int Y0 = 352;
        @androidx.annotation.StringRes public static final int Y1 = 404;
        @androidx.annotation.StringRes public static final int Z = 301;
        @androidx.annotation.StringRes public static final int Z0 = 353;
        /**
         * Z1 = 405 is the last value of the sixth run. Its lowercase counterpart a2 = 406 starts
         * the seventh.
         */
        @androidx.annotation.StringRes public static final int Z1 = 405;
        /**
         * 250 is the lowest string value, one above the single menu constant at 249. The lowercase
         * names are declared after every uppercase one, yet they hold the smallest values in this
         * group.
         */
        @androidx.annotation.StringRes public static final int a = 250;
        /**
         * 302 = 250 + 2 × 26 starts the third run, one past Z = 301.
         */
        @androidx.annotation.StringRes public static final int a0 = 302;
        /**
         * 354 = 250 + 4 × 26 starts the fifth run, one past Z0 = 353.
         */
        @androidx.annotation.StringRes public static final int a1 = 354;
        /**
         * 406 = 250 + 6 × 26 starts the seventh run, one past Z1 = 405.
         */
        @androidx.annotation.StringRes public static final int a2 = 406;
        @androidx.annotation.StringRes public static final int b = 251;
        @androidx.annotation.StringRes public static final int b0 = 303;
        @androidx.annotation.StringRes public static final int b1 = 355;
        @androidx.annotation.StringRes public static final int b2 = 407;
        @androidx.annotation.StringRes public static final int c = 252;
        @androidx.annotation.StringRes public static final int c0 = 304;
        @androidx.annotation.StringRes public static final int c1 = 356;
        @androidx.annotation.StringRes public static final int c2 = 408;
        @androidx.annotation.StringRes public static final int d = 253;
        @androidx.annotation.StringRes public static final int d0 = 305;
        @androidx.annotation.StringRes public static final int d1 = 357;
        @androidx.annotation.StringRes public static final int d2 = 409;
        @androidx.annotation.StringRes public static final int e = 254;
        @androidx.annotation.StringRes public static final int e0 = 306;
        @androidx.annotation.StringRes public static final int e1 = 358;
        @androidx.annotation.StringRes public static final int e2 = 410;
        @androidx.annotation.StringRes public static final int f = 255;
        @androidx.annotation.StringRes public static final int f0 = 307;
        @androidx.annotation.StringRes public static final int f1 = 359;
        @androidx.annotation.StringRes public static final int f2 = 411;
        @androidx.annotation.StringRes public static final int g = 256;
        @androidx.annotation.StringRes public static final int g0 = 308;
        @androidx.annotation.StringRes public static final int g1 = 360;
        @androidx.annotation.StringRes public static final int g2 = 412;
        @androidx.annotation.StringRes public static final int h = 257;
        @androidx.annotation.StringRes public static final int h0 = 309;
        @androidx.annotation.StringRes public static final int h1 = 361;
        @androidx.annotation.StringRes public static final int h2 = 413;
        @androidx.annotation.StringRes public static final int i = 258;
        @androidx.annotation.StringRes public static final int i0 = 310;
        @androidx.annotation.StringRes public static final int i1 = 362;
        @androidx.annotation.StringRes public static final int i2 = 414;
        @androidx.annotation.StringRes public static final int j = 259;
        @androidx.annotation.StringRes public static final int j0 = 311;
        @androidx.annotation.StringRes public static final int j1 = 363;
        @androidx.annotation.StringRes public static final int j2 = 415;
        @androidx.annotation.StringRes public static final int k = 260;
        @androidx.annotation.StringRes public static final int k0 = 312;
        @androidx.annotation.StringRes public static final int k1 = 364;
        @androidx.annotation.StringRes public static final int k2 = 416;
        @androidx.annotation.StringRes public static final int l = 261;
        @androidx.annotation.StringRes public static final int l0 = 313;
        @androidx.annotation.StringRes public static final int l1 = 365;
        @androidx.annotation.StringRes public static final int l2 = 417;
        @androidx.annotation.StringRes public static final int m = 262;
        @androidx.annotation.StringRes public static final int m0 = 314;
        @androidx.annotation.StringRes public static final int m1 = 366;
        @androidx.annotation.StringRes public static final int m2 = 418;
        @androidx.annotation.StringRes public static final int n = 263;
        @androidx.annotation.StringRes public static final int n0 = 315;
        @androidx.annotation.StringRes public static final int n1 = 367;
        @androidx.annotation.StringRes public static final int n2 = 419;
        @androidx.annotation.StringRes public static final int o = 264;
        @androidx.annotation.StringRes public static final int o0 = 316;
        @androidx.annotation.StringRes public static final int o1 = 368;
        @androidx.annotation.StringRes public static final int o2 = 420;
        @androidx.annotation.StringRes public static final int p = 265;
        @androidx.annotation.StringRes public static final int p0 = 317;
        @androidx.annotation.StringRes public static final int p1 = 369;
        @androidx.annotation.StringRes public static final int p2 = 421;
        @androidx.annotation.StringRes public static final int q = 266;
        @androidx.annotation.StringRes public static final int q0 = 318;
        @androidx.annotation.StringRes public static final int q1 = 370;
        @androidx.annotation.StringRes public static final int q2 = 422;
        @androidx.annotation.StringRes public static final int r = 267;
        @androidx.annotation.StringRes public static final int r0 = 319;
        @androidx.annotation.StringRes public static final int r1 = 371;
        @androidx.annotation.StringRes public static final int r2 = 423;
        @androidx.annotation.StringRes public static final int s = 268;
        @androidx.annotation.StringRes public static final int s0 = 320;
        @androidx.annotation.StringRes public static final int s1 = 372;
        @androidx.annotation.StringRes public static final int s2 = 424;
        @androidx.annotation.StringRes public static final int t = 269;
        @androidx.annotation.StringRes public static final int t0 = 321;
        @androidx.annotation.StringRes public static final int t1 = 373;
        @androidx.annotation.StringRes public static final int t2 = 425;
        @androidx.annotation.StringRes public static final int u = 270;
        @androidx.annotation.StringRes public static final int u0 = 322;
        @androidx.annotation.StringRes public static final int u1 = 374;
        @androidx.annotation.StringRes public static final int u2 = 426;
        @androidx.annotation.StringRes public static final int v = 271;
        @androidx.annotation.StringRes public static final int v0 = 323;
        @androidx.annotation.StringRes public static final int v1 = 375;
        @androidx.annotation.StringRes public static final int v2 = 427;
        @androidx.annotation.StringRes public static final int w = 272;
        @androidx.annotation.StringRes public static final int w0 = 324;
        @androidx.annotation.StringRes public static final int w1 = 376;
        @androidx.annotation.StringRes public static final int w2 = 428;
        @androidx.annotation.StringRes public static final int x = 273;
        @androidx.annotation.StringRes public static final int x0 = 325;
        @androidx.annotation.StringRes public static final int x1 = 377;
        @androidx.annotation.StringRes public static final int x2 = 429;
        @androidx.annotation.StringRes public static final int y = 274;
        @androidx.annotation.StringRes public static final int y0 = 326;
        @androidx.annotation.StringRes public static final int y1 = 378;
        @androidx.annotation.StringRes public static final int y2 = 430;
        @androidx.annotation.StringRes public static final int z = 275;
        @androidx.annotation.StringRes public static final int z0 = 327;
        @androidx.annotation.StringRes public static final int z1 = 379;
        /**
         * 431 closes the lowercase a2 run. The next value, 432, belongs to A2, declared near the
         * top of this class.
         */
        @androidx.annotation.StringRes public static final int z2 = 431;
    }

    /**
     * MenuRes group holding one constant at 249. It sits between the layout group, which ends at
     * 248, and the string group, which starts at 250, so a second menu value cannot be added here
     * without moving a neighbouring group.
     */
    public static final class IdsFrom249 {
        @androidx.annotation.MenuRes public static final int a = 249;
    }

    /**
     * LayoutRes group of 26 constants, a to z, from 223 to 248 in letter order. A letter's value
     * is 223 plus its zero-based place, so k, at place 10, is 233.
     */
    public static final class IdsFrom223 {
        /**
         * 223 follows directly after D0 = 222, the last id value.
         */
        @androidx.annotation.LayoutRes public static final int a = 223;
        @androidx.annotation.LayoutRes public static final int b = 224;
        @androidx.annotation.LayoutRes public static final int c = 225;
        @androidx.annotation.LayoutRes public static final int d = 226;
        @androidx.annotation.LayoutRes public static final int e = 227;
        @androidx.annotation.LayoutRes public static final int f = 228;
        @androidx.annotation.LayoutRes public static final int g = 229;
        @androidx.annotation.LayoutRes public static final int h = 230;
        @androidx.annotation.LayoutRes public static final int i = 231;
        @androidx.annotation.LayoutRes public static final int j = 232;
        @androidx.annotation.LayoutRes public static final int k = 233;
        @androidx.annotation.LayoutRes public static final int l = 234;
        @androidx.annotation.LayoutRes public static final int m = 235;
        @androidx.annotation.LayoutRes public static final int n = 236;
        @androidx.annotation.LayoutRes public static final int o = 237;
        @androidx.annotation.LayoutRes public static final int p = 238;
        @androidx.annotation.LayoutRes public static final int q = 239;
        @androidx.annotation.LayoutRes public static final int r = 240;
        @androidx.annotation.LayoutRes public static final int s = 241;
        @androidx.annotation.LayoutRes public static final int t = 242;
        @androidx.annotation.LayoutRes public static final int u = 243;
        @androidx.annotation.LayoutRes public static final int v = 244;
        @androidx.annotation.LayoutRes public static final int w = 245;
        @androidx.annotation.LayoutRes public static final int x = 246;
        @androidx.annotation.LayoutRes public static final int y = 247;
        /**
         * z = 248 ends the layout group, leaving exactly 249 for the menu constant.
         */
        @androidx.annotation.LayoutRes public static final int z = 248;
    }

    /**
     * IdRes group of 82 constants covering 141 to 222 in four runs: a to z at 141 to 166, A to Z
     * at 167 to 192, a0 to z0 at 193 to 218, and A0 to D0 at 219 to 222. Unlike the string group,
     * lowercase comes first and declaration order follows value order, so each line is one above
     * the line before it. For example, a0 = 141 + 2 × 26 = 193.
     */
    public static final class IdsFrom141 {
        /**
         * 141 is one above m0 = 140, the last drawable value.
         */
        @androidx.annotation.IdRes public static final int a = 141;
        @androidx.annotation.IdRes public static final int b = 142;
        @androidx.annotation.IdRes public static final int c = 143;
        @androidx.annotation.IdRes public static final int d = 144;
        @androidx.annotation.IdRes public static final int e = 145;
        @androidx.annotation.IdRes public static final int f = 146;
        @androidx.annotation.IdRes public static final int g = 147;
        @androidx.annotation.IdRes public static final int h = 148;
        @androidx.annotation.IdRes public static final int i = 149;
        @androidx.annotation.IdRes public static final int j = 150;
        @androidx.annotation.IdRes public static final int k = 151;
        @androidx.annotation.IdRes public static final int l = 152;
        @androidx.annotation.IdRes public static final int m = 153;
        @androidx.annotation.IdRes public static final int n = 154;
        @androidx.annotation.IdRes public static final int o = 155;
        @androidx.annotation.IdRes public static final int p = 156;
        @androidx.annotation.IdRes public static final int q = 157;
        @androidx.annotation.IdRes public static final int r = 158;
        @androidx.annotation.IdRes public static final int s = 159;
        @androidx.annotation.IdRes public static final int t = 160;
        @androidx.annotation.IdRes public static final int u = 161;
        @androidx.annotation.IdRes public static final int v = 162;
        @androidx.annotation.IdRes public static final int w = 163;
        @androidx.annotation.IdRes public static final int x = 164;
        @androidx.annotation.IdRes public static final int y = 165;
        @androidx.annotation.IdRes public static final int z = 166;
        /**
         * The uppercase run starts at 141 + 26 = 167, directly after z = 166.
         */
        @androidx.annotation.IdRes public static final int A = 167;
        @androidx.annotation.IdRes public static final int B = 168;
        @androidx.annotation.IdRes public static final int C = 169;
        @androidx.annotation.IdRes public static final int D = 170;
        @androidx.annotation.IdRes public static final int E = 171;
        @androidx.annotation.IdRes public static final int F = 172;
        @androidx.annotation.IdRes public static final int G = 173;
        @androidx.annotation.IdRes public static final int H = 174;
        @androidx.annotation.IdRes public static final int I = 175;
        @androidx.annotation.IdRes public static final int J = 176;
        @androidx.annotation.IdRes public static final int K = 177;
        @androidx.annotation.IdRes public static final int L = 178;
        @androidx.annotation.IdRes public static final int M = 179;
        @androidx.annotation.IdRes public static final int N = 180;
        @androidx.annotation.IdRes public static final int O = 181;
        @androidx.annotation.IdRes public static final int P = 182;
        @androidx.annotation.IdRes public static final int Q = 183;
        @androidx.annotation.IdRes public static final int R = 184;
        @androidx.annotation.IdRes public static final int S = 185;
        @androidx.annotation.IdRes public static final int T = 186;
        @androidx.annotation.IdRes public static final int U = 187;
        @androidx.annotation.IdRes public static final int V = 188;
        @androidx.annotation.IdRes public static final int W = 189;
        @androidx.annotation.IdRes public static final int X = 190;
        @androidx.annotation.IdRes public static final int Y = 191;
        @androidx.annotation.IdRes public static final int Z = 192;
        /**
         * 193 starts the third run, one past Z = 192.
         */
        @androidx.annotation.IdRes public static final int a0 = 193;
        @androidx.annotation.IdRes public static final int b0 = 194;
        @androidx.annotation.IdRes public static final int c0 = 195;
        @androidx.annotation.IdRes public static final int d0 = 196;
        @androidx.annotation.IdRes public static final int e0 = 197;
        @androidx.annotation.IdRes public static final int f0 = 198;
        @androidx.annotation.IdRes public static final int g0 = 199;
        @androidx.annotation.IdRes public static final int h0 = 200;
        @androidx.annotation.IdRes public static final int i0 = 201;
        @androidx.annotation.IdRes public static final int j0 = 202;
        @androidx.annotation.IdRes public static final int k0 = 203;
        @androidx.annotation.IdRes public static final int l0 = 204;
        @androidx.annotation.IdRes public static final int m0 = 205;
        @androidx.annotation.IdRes public static final int n0 = 206;
        @androidx.annotation.IdRes public static final int o0 = 207;
        @androidx.annotation.IdRes public static final int p0 = 208;
        @androidx.annotation.IdRes public static final int q0 = 209;
        @androidx.annotation.IdRes public static final int r0 = 210;
        @androidx.annotation.IdRes public static final int s0 = 211;
        @androidx.annotation.IdRes public static final int t0 = 212;
        @androidx.annotation.IdRes public static final int u0 = 213;
        @androidx.annotation.IdRes public static final int v0 = 214;
        @androidx.annotation.IdRes public static final int w0 = 215;
        @androidx.annotation.IdRes public static final int x0 = 216;
        @androidx.annotation.IdRes public static final int y0 = 217;
        @androidx.annotation.IdRes public static final int z0 = 218;
        /**
         * The fourth run stops after four letters at D0 = 222, so 223 is free to be the first
         * layout value.
         */
        @androidx.annotation.IdRes public static final int A0 = 219;
        @androidx.annotation.IdRes public static final int B0 = 220;
        @androidx.annotation.IdRes public static final int C0 = 221;
        @androidx.annotation.IdRes public static final int D0 = 222;
    }

    /**
     * DrawableRes group of 65 constants covering 76 to 140 in value order: a to z at 76 to 101, A
     * to Z at 102 to 127, then a0 to m0 at 128 to 140. A name's value is 76, plus 26 for each
     * earlier run, plus the letter's zero-based place, so Q is 76 + 26 + 16 = 118.
     */
    public static final class IdsFrom76 {
        /**
         * 76 follows the dimension values 74 and 75.
         */
        @androidx.annotation.DrawableRes public static final int a = 76;
        @androidx.annotation.DrawableRes public static final int b = 77;
        @androidx.annotation.DrawableRes public static final int c = 78;
        @androidx.annotation.DrawableRes public static final int d = 79;
        @androidx.annotation.DrawableRes public static final int e = 80;
        @androidx.annotation.DrawableRes public static final int f = 81;
        @androidx.annotation.DrawableRes public static final int g = 82;
        @androidx.annotation.DrawableRes public static final int h = 83;
        @androidx.annotation.DrawableRes public static final int i = 84;
        @androidx.annotation.DrawableRes public static final int j = 85;
        @androidx.annotation.DrawableRes public static final int k = 86;
        @androidx.annotation.DrawableRes public static final int l = 87;
        @androidx.annotation.DrawableRes public static final int m = 88;
        @androidx.annotation.DrawableRes public static final int n = 89;
        @androidx.annotation.DrawableRes public static final int o = 90;
        @androidx.annotation.DrawableRes public static final int p = 91;
        @androidx.annotation.DrawableRes public static final int q = 92;
        @androidx.annotation.DrawableRes public static final int r = 93;
        @androidx.annotation.DrawableRes public static final int s = 94;
        @androidx.annotation.DrawableRes public static final int t = 95;
        @androidx.annotation.DrawableRes public static final int u = 96;
        @androidx.annotation.DrawableRes public static final int v = 97;
        @androidx.annotation.DrawableRes public static final int w = 98;
        @androidx.annotation.DrawableRes public static final int x = 99;
        @androidx.annotation.DrawableRes public static final int y = 100;
        @androidx.annotation.DrawableRes public static final int z = 101;
        /**
         * Uppercase begins at 76 + 26 = 102, one past z = 101.
         */
        @androidx.annotation.DrawableRes public static final int A = 102;
        @androidx.annotation.DrawableRes public static final int B = 103;
        @androidx.annotation.DrawableRes public static final int C = 104;
        @androidx.annotation.DrawableRes public static final int D = 105;
        @androidx.annotation.DrawableRes public static final int E = 106;
        @androidx.annotation.DrawableRes public static final int F = 107;
        @androidx.annotation.DrawableRes public static final int G = 108;
        @androidx.annotation.DrawableRes public static final int H = 109;
        @androidx.annotation.DrawableRes public static final int I = 110;
        @androidx.annotation.DrawableRes public static final int J = 111;
        @androidx.annotation.DrawableRes public static final int K = 112;
        @androidx.annotation.DrawableRes public static final int L = 113;
        @androidx.annotation.DrawableRes public static final int M = 114;
        @androidx.annotation.DrawableRes public static final int N = 115;
        @androidx.annotation.DrawableRes public static final int O = 116;
        @androidx.annotation.DrawableRes public static final int P = 117;
        @androidx.annotation.DrawableRes public static final int Q = 118;
        @androidx.annotation.DrawableRes public static final int R = 119;
        @androidx.annotation.DrawableRes public static final int S = 120;
        @androidx.annotation.DrawableRes public static final int T = 121;
        @androidx.annotation.DrawableRes public static final int U = 122;
        @androidx.annotation.DrawableRes public static final int V = 123;
        @androidx.annotation.DrawableRes public static final int W = 124;
        @androidx.annotation.DrawableRes public static final int X = 125;
        @androidx.annotation.DrawableRes public static final int Y = 126;
        @androidx.annotation.DrawableRes public static final int Z = 127;
        /**
         * The third run starts at 76 + 2 × 26 = 128, one past Z = 127.
         */
        @androidx.annotation.DrawableRes public static final int a0 = 128;
        @androidx.annotation.DrawableRes public static final int b0 = 129;
        @androidx.annotation.DrawableRes public static final int c0 = 130;
        @androidx.annotation.DrawableRes public static final int d0 = 131;
        @androidx.annotation.DrawableRes public static final int e0 = 132;
        @androidx.annotation.DrawableRes public static final int f0 = 133;
        @androidx.annotation.DrawableRes public static final int g0 = 134;
        @androidx.annotation.DrawableRes public static final int h0 = 135;
        @androidx.annotation.DrawableRes public static final int i0 = 136;
        @androidx.annotation.DrawableRes public static final int j0 = 137;
        @androidx.annotation.DrawableRes public static final int k0 = 138;
        @androidx.annotation.DrawableRes public static final int l0 = 139;
        /**
         * m0 = 140 closes the drawable group after 13 letters of the third run; the id group
         * continues at 141.
         */
        @androidx.annotation.DrawableRes public static final int m0 = 140;
    }

    /**
     * DimenRes group of two constants, 74 and 75, between the color group ending at 73 and the
     * drawable group starting at 76.
     */
    public static final class IdsFrom74 {
        @androidx.annotation.DimenRes public static final int a = 74;
        @androidx.annotation.DimenRes public static final int b = 75;
    }

    /**
     * ColorRes group of 38 constants: a to z at 36 to 61, then A to L at 62 to 73, one step per
     * line. H, the eighth uppercase letter, is 36 + 26 + 7 = 69.
     */
    public static final class IdsFrom36 {
        /**
         * 36 is one above x = 35, the last attribute value.
         */
        @androidx.annotation.ColorRes public static final int a = 36;
        @androidx.annotation.ColorRes public static final int b = 37;
        @androidx.annotation.ColorRes public static final int c = 38;
        @androidx.annotation.ColorRes public static final int d = 39;
        @androidx.annotation.ColorRes public static final int e = 40;
        @androidx.annotation.ColorRes public static final int f = 41;
        @androidx.annotation.ColorRes public static final int g = 42;
        @androidx.annotation.ColorRes public static final int h = 43;
        @androidx.annotation.ColorRes public static final int i = 44;
        @androidx.annotation.ColorRes public static final int j = 45;
        @androidx.annotation.ColorRes public static final int k = 46;
        @androidx.annotation.ColorRes public static final int l = 47;
        @androidx.annotation.ColorRes public static final int m = 48;
        @androidx.annotation.ColorRes public static final int n = 49;
        @androidx.annotation.ColorRes public static final int o = 50;
        @androidx.annotation.ColorRes public static final int p = 51;
        @androidx.annotation.ColorRes public static final int q = 52;
        @androidx.annotation.ColorRes public static final int r = 53;
        @androidx.annotation.ColorRes public static final int s = 54;
        @androidx.annotation.ColorRes public static final int t = 55;
        @androidx.annotation.ColorRes public static final int u = 56;
        @androidx.annotation.ColorRes public static final int v = 57;
        @androidx.annotation.ColorRes public static final int w = 58;
        @androidx.annotation.ColorRes public static final int x = 59;
        @androidx.annotation.ColorRes public static final int y = 60;
        @androidx.annotation.ColorRes public static final int z = 61;
        /**
         * Uppercase names continue straight on from z = 61, so A is 62 and the run ends at L = 73.
         */
        @androidx.annotation.ColorRes public static final int A = 62;
        @androidx.annotation.ColorRes public static final int B = 63;
        @androidx.annotation.ColorRes public static final int C = 64;
        @androidx.annotation.ColorRes public static final int D = 65;
        @androidx.annotation.ColorRes public static final int E = 66;
        @androidx.annotation.ColorRes public static final int F = 67;
        @androidx.annotation.ColorRes public static final int G = 68;
        @androidx.annotation.ColorRes public static final int H = 69;
        @androidx.annotation.ColorRes public static final int I = 70;
        @androidx.annotation.ColorRes public static final int J = 71;
        @androidx.annotation.ColorRes public static final int K = 72;
        /**
         * L = 73 is the top of the color range; 74 opens the dimension group.
         */
        @androidx.annotation.ColorRes public static final int L = 73;
    }

    /**
     * AttrRes group of 24 constants, a to x, from 12 to 35. It stops at x because color values
     * begin at 36. A letter's value is 12 plus its zero-based place, so p is 12 + 15 = 27.
     */
    public static final class IdsFrom12 {
        /**
         * 12 sits just above the array values 10 and 11.
         */
        @androidx.annotation.AttrRes public static final int a = 12;
        @androidx.annotation.AttrRes public static final int b = 13;
        @androidx.annotation.AttrRes public static final int c = 14;
        @androidx.annotation.AttrRes public static final int d = 15;
        @androidx.annotation.AttrRes public static final int e = 16;
        @androidx.annotation.AttrRes public static final int f = 17;
        @androidx.annotation.AttrRes public static final int g = 18;
        @androidx.annotation.AttrRes public static final int h = 19;
        @androidx.annotation.AttrRes public static final int i = 20;
        @androidx.annotation.AttrRes public static final int j = 21;
        @androidx.annotation.AttrRes public static final int k = 22;
        @androidx.annotation.AttrRes public static final int l = 23;
        @androidx.annotation.AttrRes public static final int m = 24;
        @androidx.annotation.AttrRes public static final int n = 25;
        @androidx.annotation.AttrRes public static final int o = 26;
        @androidx.annotation.AttrRes public static final int p = 27;
        @androidx.annotation.AttrRes public static final int q = 28;
        @androidx.annotation.AttrRes public static final int r = 29;
        @androidx.annotation.AttrRes public static final int s = 30;
        @androidx.annotation.AttrRes public static final int t = 31;
        @androidx.annotation.AttrRes public static final int u = 32;
        @androidx.annotation.AttrRes public static final int v = 33;
        @androidx.annotation.AttrRes public static final int w = 34;
        @androidx.annotation.AttrRes public static final int x = 35;
    }

    /**
     * ArrayRes group of two constants, 10 and 11, between the last animation value, 9, and the
     * first attribute value, 12.
     */
    public static final class IdsFrom10 {
        @androidx.annotation.ArrayRes public static final int a = 10;
        @androidx.annotation.ArrayRes public static final int b = 11;
    }

    /**
     * AnimRes group of nine constants, a to i, from 1 to 9. It opens the combined range at 1, so 0
     * is the only value from 0 to 469 that no group uses.
     */
    public static final class IdsFrom1 {
        /**
         * The same short names recur in most groups, so callers must qualify them with the nested
         * class: IdsFrom1.a is 1, while IdsFrom250.a is 250. Because these are constant
         * expressions, any of them can serve as a switch case label.
         */
        @androidx.annotation.AnimRes public static final int a = 1;
        @androidx.annotation.AnimRes public static final int b = 2;
        @androidx.annotation.AnimRes public static final int c = 3;
        @androidx.annotation.AnimRes public static final int d = 4;
        @androidx.annotation.AnimRes public static final int e = 5;
        @androidx.annotation.AnimRes public static final int f = 6;
        @androidx.annotation.AnimRes public static final int g = 7;
        @androidx.annotation.AnimRes public static final int h = 8;
        /**
         * i = 9 ends the animation group; the array group follows at 10.
         */
        @androidx.annotation.AnimRes public static final int i = 9;
    }
}
