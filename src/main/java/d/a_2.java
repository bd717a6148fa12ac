/*
 * Holds twenty-seven public constant int arrays and no methods; the class is abstract, so it is
 * only reached through its static fields. Every array is listed in ascending numeric order, and
 * several values recur across arrays. Readers see entries by position, so inserting, removing or
 * reordering a value shifts every later index.
 */
package d;

public abstract class a_2 {
    
    /**
     * Twenty-nine entries; 2130903107, 2130903114, 2130903543, 2130904002 and 2130904139 reappear
     * in d.
     */
    public static final int[] a = new int[] {
        2130903107,
        2130903114,
        2130903115,
        2130903329,
        2130903330,
        2130903331,
        2130903332,
        2130903333,
        2130903334,
        2130903375,
        2130903393,
        2130903394,
        2130903426,
        2130903543,
        2130903551,
        2130903557,
        2130903558,
        2130903562,
        2130903573,
        2130903596,
        2130903714,
        2130903836,
        2130903884,
        2130903892,
        2130903893,
        2130903998,
        2130904002,
        2130904125,
        2130904139
    };
    
    /**
     * b and c each hold a single value, so index 0 is their only valid position.
     */
    public static final int[] b = new int[] {
        16842931
    };
    
    public static final int[] c = new int[] {
        16843071
    };
    
    /**
     * Six entries; all but 2130903247 also appear in a.
     */
    public static final int[] d = new int[] {
        2130903107,
        2130903114,
        2130903247,
        2130903543,
        2130904002,
        2130904139
    };
    
    /**
     * Eight entries; the first, 16842994, is also the second entry of A.
     */
    public static final int[] e = new int[] {
        16842994,
        2130903179,
        2130903182,
        2130903703,
        2130903704,
        2130903832,
        2130903946,
        2130903954
    };
    
    /**
     * Four entries: one small value first, then three larger ones.
     */
    public static final int[] f = new int[] {
        16843033,
        2130903968,
        2130904122,
        2130904123
    };
    
    /**
     * Same shape as f; its first value, 16843074, is also the third entry of v.
     */
    public static final int[] g = new int[] {
        16843074,
        2130904116,
        2130904117,
        2130904118
    };
    
    /**
     * Seven entries, all small; the first, 16842804, also opens i.
     */
    public static final int[] h = new int[] {
        16842804,
        16843117,
        16843118,
        16843119,
        16843120,
        16843666,
        16843667
    };
    
    /**
     * Twenty-two entries; 2130903522, 2130903531, 2130904045 and 2130904094 also end w.
     */
    public static final int[] i = new int[] {
        16842804,
        2130903100,
        2130903101,
        2130903102,
        2130903103,
        2130903104,
        2130903406,
        2130903407,
        2130903408,
        2130903409,
        2130903411,
        2130903412,
        2130903413,
        2130903414,
        2130903430,
        2130903486,
        2130903522,
        2130903531,
        2130903624,
        2130903696,
        2130904045,
        2130904094
    };
    
    /**
     * The largest array, 127 entries: two small values followed by 125 larger ones.
     */
    public static final int[] j = new int[] {
        16842839,
        16842926,
        2130903040,
        2130903041,
        2130903042,
        2130903043,
        2130903044,
        2130903045,
        2130903046,
        2130903047,
        2130903048,
        2130903049,
        2130903050,
        2130903051,
        2130903052,
        2130903054,
        2130903055,
        2130903056,
        2130903057,
        2130903058,
        2130903059,
        2130903060,
        2130903061,
        2130903062,
        2130903063,
        2130903064,
        2130903065,
        2130903066,
        2130903067,
        2130903068,
        2130903069,
        2130903070,
        2130903071,
        2130903072,
        2130903077,
        2130903079,
        2130903080,
        2130903081,
        2130903082,
        2130903098,
        2130903152,
        2130903171,
        2130903172,
        2130903173,
        2130903174,
        2130903175,
        2130903183,
        2130903184,
        2130903201,
        2130903212,
        2130903260,
        2130903261,
        2130903262,
        2130903264,
        2130903265,
        2130903266,
        2130903267,
        2130903292,
        2130903294,
        2130903315,
        2130903344,
        2130903390,
        2130903391,
        2130903392,
        2130903396,
        2130903401,
        2130903419,
        2130903420,
        2130903423,
        2130903424,
        2130903425,
        2130903557,
        2130903571,
        2130903699,
        2130903700,
        2130903701,
        2130903702,
        2130903705,
        2130903706,
        2130903707,
        2130903708,
        2130903709,
        2130903710,
        2130903711,
        2130903712,
        2130903713,
        2130903862,
        2130903863,
        2130903864,
        2130903883,
        2130903885,
        2130903897,
        2130903899,
        2130903900,
        2130903901,
        2130903919,
        2130903920,
        2130903921,
        2130903922,
        2130903964,
        2130903965,
        2130904010,
        2130904068,
        2130904070,
        2130904071,
        2130904072,
        2130904074,
        2130904075,
        2130904076,
        2130904077,
        2130904083,
        2130904084,
        2130904142,
        2130904143,
        2130904145,
        2130904146,
        2130904182,
        2130904191,
        2130904192,
        2130904193,
        2130904194,
        2130904195,
        2130904196,
        2130904197,
        2130904198,
        2130904199,
        2130904200
    };
    
    /**
     * Single entry, so only index 0 is valid.
     */
    public static final int[] k = new int[] {
        2130903083
    };
    
    /**
     * l and m share a shape: one small value followed by three larger ones.
     */
    public static final int[] l = new int[] {
        16843016,
        2130903198,
        2130903199,
        2130903200
    };
    
    public static final int[] m = new int[] {
        16843015,
        2130903176,
        2130903185,
        2130903186
    };
    
    public static final int[] n = new int[] {
        16842927,
        16842948,
        16843046,
        16843047,
        16843048,
        2130903394,
        2130903399,
        2130903779,
        2130903941
    };
    
    /**
     * Two entries only.
     */
    public static final int[] o = new int[] {
        16843436,
        16843437
    };
    
    /**
     * Six entries; five of them, all but 16843232, recur in q.
     */
    public static final int[] p = new int[] {
        16842766,
        16842960,
        16843156,
        16843230,
        16843231,
        16843232
    };
    
    /**
     * Twenty-three entries: thirteen small values followed by ten larger ones.
     */
    public static final int[] q = new int[] {
        16842754,
        16842766,
        16842960,
        16843014,
        16843156,
        16843230,
        16843231,
        16843233,
        16843234,
        16843235,
        16843236,
        16843237,
        16843375,
        2130903053,
        2130903073,
        2130903075,
        2130903085,
        2130903328,
        2130903568,
        2130903569,
        2130903843,
        2130903939,
        2130904148
    };
    
    /**
     * Nine entries; the first, 16842926, is also the second entry of j.
     */
    public static final int[] r = new int[] {
        16842926,
        16843052,
        16843053,
        16843054,
        16843055,
        16843056,
        16843057,
        2130903890,
        2130903992
    };
    
    /**
     * Three entries; 16843126 is shared with u.
     */
    public static final int[] s = new int[] {
        16843126,
        16843465,
        2130903851
    };
    
    /**
     * Two entries, both large.
     */
    public static final int[] t = new int[] {
        2130903853,
        2130903860
    };
    
    /**
     * Five entries; the last, 2130903884, also appears in a and x.
     */
    public static final int[] u = new int[] {
        16842930,
        16843126,
        16843131,
        16843362,
        2130903884
    };
    
    /**
     * Fourteen entries: three small values, then eleven larger ones.
     */
    public static final int[] v = new int[] {
        16843044,
        16843045,
        16843074,
        2130903945,
        2130903967,
        2130904008,
        2130904009,
        2130904011,
        2130904108,
        2130904109,
        2130904110,
        2130904153,
        2130904165,
        2130904166
    };
    
    /**
     * Sixteen entries: twelve small values followed by four larger ones.
     */
    public static final int[] w = new int[] {
        16842901,
        16842902,
        16842903,
        16842904,
        16842906,
        16842907,
        16843105,
        16843106,
        16843107,
        16843108,
        16843692,
        16844165,
        2130903522,
        2130903531,
        2130904045,
        2130904094
    };
    
    /**
     * Thirty entries; the run 2130903329 to 2130903334 matches the same run in a.
     */
    public static final int[] x = new int[] {
        16842927,
        16843072,
        2130903177,
        2130903248,
        2130903249,
        2130903329,
        2130903330,
        2130903331,
        2130903332,
        2130903333,
        2130903334,
        2130903714,
        2130903716,
        2130903771,
        2130903780,
        2130903833,
        2130903834,
        2130903884,
        2130903998,
        2130904000,
        2130904001,
        2130904125,
        2130904129,
        2130904130,
        2130904131,
        2130904132,
        2130904133,
        2130904134,
        2130904136,
        2130904137
    };
    
    /**
     * Five entries: two small values, then three larger ones.
     */
    public static final int[] y = new int[] {
        16842752,
        16842970,
        2130903855,
        2130903858,
        2130904096
    };
    
    /**
     * Three entries: one small value, then two larger ones.
     */
    public static final int[] z = new int[] {
        16842964,
        2130903116,
        2130903117
    };
    
    /**
     * Three entries; 16842960 also appears in p and q, and 16842994 in e.
     */
    public static final int[] A = new int[] {
        16842960,
        16842994,
        16842995
    };
}
