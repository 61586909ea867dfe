/*
 * Runs a 16-round Feistel block cipher over 128-bit blocks, each held as four 32-bit words, with a
 * byte-rotating key schedule, and wraps it in CBC and ECB modes plus padding in which every added
 * byte holds the pad count. One shared instance, built by the private constructor, holds the
 * built-in 16-byte key, the IV, four lookup tables and sixteen schedule constants, and no shown
 * method writes to them after construction. Each mode method first expands the built-in key into
 * 32 round-key words with generateRoundKey. It then packs every 16 input bytes big-endian into
 * words, runs encrypt or decrypt on them and unpacks the result. The static helpers chain padding,
 * ECB and a ByteUtil string conversion, so a String can round-trip through doFixedEncrypt and then
 * doFixedDecrypt.
 */
package zenritix.crypto.km.util;

import com.nortenor.exception.SSOException;
import com.nortenor.util.ByteUtil;

public final class SeedCipher {
	
    /**
     * The single object behind doFixedEncrypt and doFixedDecrypt, created when the class
     * initialises; the private constructor stops other code from making more.
     */
    static final SeedCipher instance = new SeedCipher();
	/**
	 * Built-in key that the one-argument generateRoundKey expands, so every mode method encrypts
	 * and decrypts with it.
	 */
	private final byte[] defaultKey;	 
	/**
	 * Starting chaining value for both CBC methods; no shown code writes to it, so every CBC call
	 * begins from the same 16 bytes and equal plaintexts give equal ciphertexts.
	 */
	private final byte[] defaultIV = new byte[16]; 
	
	private final int keySize;
	private final int blockSize;
	/** The number of rounds   */
	private final int rounds;
	/** Round key size, in 4-byte words  */
	private final int roundKeyWords;
	/** S-Box  */
	private final int[] SS0, SS1, SS2, SS3;
	/** Key Schedule constants */
	private final int[] KC;
	
	private SeedCipher() {
		byte[] Key = new byte[16];
		Key[1] = 1;
		Key[2] = 2;
		Key[3] = 3;
		Key[4] = 4;					
		Key[5] = 5;
		Key[6] = 6;
		Key[7] = 7;
		Key[8] = 8;
		Key[9] = 9;
		Key[10] = 10;
		Key[11] = 11;
		Key[12] = 12;
		Key[13] = 13;
		Key[14] = 14;
		Key[15] = 15;
		defaultKey = Key;
		// generateRoundKey rejects any key whose length differs from this.
		keySize = 16;	// bytes
		// Used by the padding and length checks only; the mode loops step by a literal 16 and
		// unpack exactly four words, so changing this value alone would not change how blocks are
		// handled.
		blockSize  = 16;	// bytes
		// One key-schedule step and one cipher round per value, and KC needs one constant for
		// each.
		rounds = 16;	// the number of rounds
		// Two words per round times 16 rounds; decrypt starts its index at 31 from this value and
		// the mode methods size their round-key arrays with it.
		roundKeyWords = 32; // round key size, in 4-byte words 
		// Each of the four tables has 256 entries because every index is one byte of a word: SS0
		// takes the low byte and SS3 the top byte, so no lookup can go out of range.
		SS0 = new int[]{
			696885672,92635524,382128852,331600848,340021332,
			487395612,747413676,621093156,491606364,54739776,
			403181592,504238620,289493328,1020063996,181060296,
			591618912,671621160,71581764,536879136,495817116,
			549511392,583197408,147374280,386339604,629514660,
			261063564,50529024,994800504,999011256,318968592,
			314757840,785310444,809529456,210534540,1057960764,
			680042664,839004720,500027868,919007988,876900468,
			751624428,361075092,185271048,390550356,474763356,
			457921368,1032696252,16843008,604250148,470552604,
			860058480,411603096,268439568,214745292,851636976,
			432656856,738992172,667411428,843215472,58950528,
			462132120,297914832,109478532,164217288,541089888,
			272650320,595829664,734782440,218956044,914797236,
			512660124,256852812,931640244,441078360,113689284,
			944271480,646357668,302125584,797942700,365285844,
			557932896,63161280,881111220,21053760,306336336,
			1028485500,227377548,134742024,521081628,428446104,
			0x00000000,420024600,67371012,323179344,935850996,
			566354400,1036907004,910586484,789521196,654779172,
			813740208,193692552,235799052,730571688,578986656,
			776888940,327390096,223166796,692674920,1011642492,
			151585032,168428040,1066382268,802153452,868479984,
			96846276,126321540,335810580,1053750012,608460900,
			516870876,772678188,189481800,436867608,101057028,
			553722144,726360936,642146916,33686016,902164980,
			310547088,176849544,202113036,864269232,1045328508,
			281071824,977957496,122110788,377918100,633725412,
			637936164,8421504,764256684,533713884,562143648,
			805318704,923218740,781099692,906375732,352653588,
			570565152,940060728,885321972,663200676,88424772,
			206323788,25264512,701096424,75792516,394761108,
			889532724,197903304,248431308,1007431740,826372464,
			285282576,130532292,160006536,893743476,1003222008,
			449499864,952692984,344232084,424235352,42107520,
			80003268,1070593020,155795784,956903736,658989924,
			12632256,265274316,398971860,948482232,252642060,
			244220556,37896768,587408160,293704080,743202924,
			466342872,612671652,872689716,834793968,138952776,
			46318272,793731948,1024274748,755835180,4210752,
			1049539260,1041117756,1015853244,29475264,713728680,
			982168248,240009804,356864340,990589752,483184860,
			675831912,1062171516,478974108,415813848,172638792,
			373707348,927429492,545300640,768467436,105267780,
			897954228,722150184,625303908,986379000,600040416,
			965325240,830583216,529503132,508449372,969535992,
			650568420,847426224,822161712,717939432,760045932,
			525292380,616882404,817950960,231588300,143163528,
			369496596,973746744,407392344,348442836,574775904,
			688464168,117900036,855847728,684253416,453710616,
			84214020,961114488,276861072,709517928,705307176,
			445289112
			};
			SS1 = new int[]{
			943196208,-399980320,741149985,-1540979038,-871379005,-601960750,-1338801229,-1204254544,-1406169181,1612726368,
			1410680145,-1006123069,1141130304,1815039843,1747667811,1478183763,-1073495101,1612857954,808649523,-1271560783,
			673777953,-1608482656,-534592798,-1540913245,-804011053,-1877900911,269549841,67503618,471600144,-1136882512,
			875955762,1208699715,-332410909,-2012706688,1814842464,-1473738592,337053459,-1006320448,336987666,-197868304,
			-1073560894,1141196097,-534658591,-736704814,1010765619,1010634033,-1945203070,-1743222640,673712160,1276005954,
			-197736718,1010699826,-1541044831,-130430479,202181889,-601894957,-669464368,673909539,1680229986,2017086066,
			606537507,741281571,-265174543,1882342002,1073889858,-736836400,1073824065,-1073692480,1882407795,1680295779,
			-1406366560,-2012509309,-197670925,-1406300767,-2147450752,471797523,-938816830,741084192,-1473607006,875824176,
			-804076846,134941443,-332476702,-399914527,1545424209,-1810594672,404228112,-130496272,1410811731,-1406234974,
			134744064,-1006254655,269681427,-871510591,-2079947134,-1204188751,-62926861,2084392305,-1073626687,808517937,
			-197802511,-2012575102,1747602018,-1338932815,-804142639,538968096,-736639021,131586,539099682,67372032,
			1747470432,1882276209,67569411,-669266989,-1675784815,-1743156847,1612792161,-1136750926,-467220766,1478052177,
			-602026543,1343308113,-1877966704,-602092336,-1743091054,-1608285277,-1473541213,-804208432,-2147384959,202313475,
			1141327683,404359698,-534527005,-332608288,-1945268863,-1136685133,-1810463086,2017151859,1545358416,-1608351070,
			-1608416863,1612923747,539165475,1275940161,-938948416,-1675719022,-1675850608,943327794,202116096,741215778,
			-1204122958,1814974050,-1675653229,1478117970,-265108750,-1877835118,-265042957,1208568129,2016954480,-871576384,
			336921873,-130298893,1882210416,1949648241,2084523891,875889969,269484048,197379,1680098400,1814908257,
			-1006188862,1949582448,-736770607,-1271626576,-399848734,134809857,1949714034,404293905,-62992654,1073758272,
			269615634,-534724384,-1136816719,67437825,-130364686,65793,-265240336,673843746,1545490002,-1473672799,
			1410745938,1073955651,-2080012927,336856080,-2012640895,-1743025261,-1338998608,-467286559,1208502336,2017020273,
			-1810397293,-63124240,471731730,-2147319166,539033889,-1945334656,404425491,1545555795,1949779827,1410614352,
			-1338867022,471665937,606405921,1276071747,0x00000000,1141261890,-332542495,1477986384,1343373906,-399782941,
			2084458098,-669332782,-938882623,-63058447,808452144,-1810528879,1680164193,1010568240,-1271494990,-467352352,
			-1204057165,2084326512,202247682,1343242320,943262001,606471714,808583730,-2080078720,1747536225,-1877769325,
			876021555,-467154973,606340128,-1541110624,-938751037,1343439699,134875650,-2079881341,-669398575,1275874368,
			-2147253373,-1945137277,-871444798,943393587,1208633922,-1271429197
			};
			SS2 = new int[]{
			-1582814839,-2122054267,-757852474,-741338173,1347687492,287055117,-1599329140,556016901,1364991309,1128268611,
			270014472,303832590,1364201793,-251904820,-1027077430,1667244867,539502600,1078199364,538976256,-1852039795,
			-522182464,-488627518,-1060632376,320083719,-1583078011,-2087972977,50332419,1937259339,-1279771765,319820547,
			-758115646,-487838002,1886400576,-2138305396,859586319,-1599592312,842019330,-774103603,-218876218,1886663748,
			-521392948,-1852566139,50858763,1398019911,1348213836,1398283083,-1313063539,16777473,539239428,270277644,
			1936732995,-1869080440,269488128,-1060369204,-219139390,-774366775,539765772,-471586873,1919955522,-2088762493,
			-1818748021,-774893119,-2105276794,-1043854903,1616912448,1347424320,-1549786237,-471323701,17566989,-1296812410,
			-1835262322,1129058127,-1280034937,1381505610,-1027340602,1886926920,-1566300538,303043074,-1548996721,-774629947,
			1633689921,-1010826301,-1330367356,1094713665,1380979266,1903967565,-2121527923,526344,320610063,-1852302967,
			0x00000000,286791945,263172,1397756739,-202098745,-505404991,-235127347,1920218694,590098191,589571847,
			-1330630528,-2088236149,34344462,-1549259893,-1566563710,1651256910,-1819274365,1095503181,1634216265,1887190092,
			17303817,34081290,-1279508593,-471060529,-202361917,-1044118075,-2088499321,269751300,-218349874,1617175620,
			-757326130,573320718,1128794955,303569418,33818118,555753729,1667771211,1650730566,33554946,-235653691,
			-1836051838,-2105013622,789516,-1280298109,1920745038,-791670592,1920481866,1128531783,-1835788666,-505141819,
			572794374,-2139094912,-1582551667,-740548657,-1583341183,808464384,859059975,-1565774194,842282502,286528773,
			572531202,808990728,-252431164,-1549523065,1094976837,1078725708,-2122317439,-504878647,-2138831740,-1819011193,
			825505029,-1010299957,-1026814258,809253900,1903178049,286265601,-1010563129,-2121791095,1903441221,-201835573,
			-757589302,-252167992,-1869343612,1364728137,-2105539966,-1060895548,-201572401,1095240009,825768201,1667508039,
			-1061158720,-1010036785,-741075001,-1330104184,51121935,-2104750450,1111491138,589308675,-1852829311,1617701964,
			-740811829,-1599855484,808727556,-235916863,1078462536,-1027603774,1668034383,826031373,556543245,1077936192,
			-1296286066,842808846,-1329841012,-1044381247,-1566037366,-1296549238,1112280654,1364464965,859323147,-790881076,
			1617438792,1937522511,-1868817268,-791144248,1112017482,1381242438,1936996167,-1600118656,-504615475,1111754310,
			-1313589883,589835019,1633953093,-218613046,-471850045,-1313326711,-1313853055,-1818484849,1381768782,-235390519,
			-488364346,-1297075582,825241857,-488101174,1634479437,1398546255,-521919292,-252694336,-1043591731,-2138568568,
			303306246,842545674,1347950664,-791407420,1650467394,556280073,50595591,858796803,-521656120,320346891,
			17040645,1903704393,-1869606784,1650993738,573057546,-1835525494
			};
			SS3 = new int[]{
			137377848,-924784600,220277805,-2036161498,-809251825,-825041890,-2085375949,-2001684424,-1885098961,1080057888,
			1162957845,-943471609,1145062404,1331915823,1264805931,1263753243,-1010581501,1113743394,53686323,-2051951563,
			153167913,-2136956896,-1025318878,-2019318745,-1009528813,-2121166831,17895441,100795398,202382364,-1934574532,
			103953462,1262700555,-807146449,-2004842488,1281387564,-2002737112,118690839,-993999868,101848086,-990841804,
			-1027424254,1161905157,-1042161631,-959261674,255015999,221330493,-1904047090,-2003789800,136325160,1312967694,
			-957156298,238173246,-2053004251,-906889159,218172429,-808199137,-925837288,186853419,1180853286,1249015866,
			119743527,253963311,-1041108943,1114796082,1111638018,-992947180,1094795265,-1061109760,1131638835,1197696039,
			-1935627220,-1954314229,-940313545,-1918784467,-2139062272,252910623,-893204470,203435052,-1969051606,70267956,
			-1026371566,184748043,-823989202,-907941847,1297177629,-2070899692,135272472,-923731912,1196643351,-1901941714,
			134219784,-977157115,51580947,-842937331,-2038266874,-1984841671,-806093761,1299283005,-1044267007,20000817,
			-973999051,-1971156982,1247963178,-2119061455,-1043214319,2105376,-942418921,33685506,35790882,67109892,
			1214277672,1097953329,117638151,-875309029,-1919837155,-1986947047,1096900641,-1900889026,-958208986,1230067737,
			-841884643,1095847953,-2138009584,-858727396,-1970104294,-2086428637,-1952208853,-1060057072,-2122219519,251857935,
			1195590663,168957978,-1008476125,-857674708,-1920889843,-1884046273,-2037214186,1265858619,1280334876,-2103271390,
			-2120114143,1130586147,52633635,1296124941,-926889976,-1902994402,-1936679908,171063354,201329676,237120558,
			-1967998918,1315073070,-1886151649,1246910490,-1024266190,-2104324078,-1007423437,1229015049,1215330360,-859780084,
			85005333,-873203653,1081110576,1165063221,1332968511,87110709,1052688,50528259,1147167780,1298230317,
			-960314362,1148220468,-976104427,-2068794316,-891099094,151062537,1181905974,152115225,-822936514,1077952512,
			34738194,-1059004384,-1917731779,83952645,-890046406,16842753,-1057951696,170010666,1314020382,-1985894359,
			1179800598,1128480771,-2055109627,68162580,-1987999735,-1953261541,-2135904208,-975051739,1212172296,1232173113,
			-2020371433,-856622020,236067870,-2105376766,18948129,-1937732596,185800731,1330863135,1198748727,1146115092,
			-2102218702,219225117,86058021,1329810447,0x00000000,1178747910,-840831955,1213224984,1112690706,-874256341,
			1316125758,-892151782,-910047223,-839779267,3158064,-2054056939,1164010533,204487740,-2035108810,-991894492,
			-1951156165,1282440252,235015182,1079005200,154220601,102900774,36843570,-2071952380,1231120425,-2087481325,
			120796215,-941366233,69215268,-2069847004,-876361717,1129533459,167905290,-2021424121,-908994535,1279282188,
			-2088534013,-1887204337,-826094578,187906107,1245857802,-2018266057
			};
			
		// Sixteen constants, one for each key-schedule round j from 0 to 15.
		KC = new int[]{
			(int)0x9E3779B9,0x3C6EF373,0x78DDE6E6,0xF1BBCDCC,
			 0xE3779B99,0xC6EF3733,
			0x8DDE6E67, 0x1BBCDCCF, 
			0x3779B99E,0x6EF3733C,
			0xDDE6E678,0xBBCDCCF1,0x779B99E3, 0xEF3733C6, 
			0xDE6E678D,0xBCDCCF1B
			};
		}	
	
	/**
	 * Expands the built-in key; roundKey must hold at least 32 words, which is what every mode
	 * method allocates.
	 */
	public void generateRoundKey(int[] roundKey) throws SSOException {
		generateRoundKey(defaultKey, roundKey);
	}
	
	/**
	 * Generate the 32 4-Byte round keys  = roundKey
	 */
	public void generateRoundKey(byte[] key,int[] roundKey) throws SSOException {
		int a,b,c,d,j,K0,K1,g_input0,g_input1;
		// A null key is turned into an SSOException here rather than failing later with a
		// NullPointerException.
		if (key == null) throw new SSOException("key data is null");
		// Works on a copy because the loop below rotates key bytes in place; the caller's array is
		// left as it was.
		byte[] Key = key.clone();
		if (Key.length != keySize) throw new SSOException("invalid key data size.");
		
		// Round j writes round-key words 2j and 2j+1, so the 16 rounds fill indices 0 through 31
		// in order, and a roundKey shorter than 32 throws ArrayIndexOutOfBoundsException partway
		// through.
		for (j=0; j<rounds; j++) {			
			// Packs four bytes big-endian: bytes 01 02 03 04 give 0x01020304. The & 0xFF stops a
			// negative byte from sign-extending over the higher bytes.
			a = ((Key[0] & 0xFF)<<24 |(Key[1] & 0xFF)<<16 |(Key[2] & 0xFF)<<8 | (Key[3] & 0xFF));
			b = ((Key[4] & 0xFF)<<24 |(Key[5] & 0xFF)<<16 |(Key[6] & 0xFF)<<8 | (Key[7] & 0xFF));
			c = ((Key[8] & 0xFF)<<24 |(Key[9] & 0xFF)<<16 |(Key[10] & 0xFF)<<8 | (Key[11] & 0xFF));
			d = ((Key[12] & 0xFF)<<24 |(Key[13] & 0xFF)<<16 |(Key[14] & 0xFF)<<8 | (Key[15] & 0xFF));
			
			// The sums wrap modulo 2^32, so any int can result; both inputs change every round
			// because the key bytes rotate and KC[j] changes.
			g_input0 = a + c - KC[j];
			g_input1 = b - d + KC[j];
			// Each byte of the input, low byte first, indexes a different table and the four
			// results are XORed. The unsigned shift >>> keeps every index within 0..255.
			K0 =  SS0[g_input0&0xFF]^ SS1[(g_input0 >>> 8)&0xFF]^ SS2[(g_input0 >>> 16)&0xFF]^ SS3[(g_input0>>>24)&0xFF];
			K1 =  SS0[g_input1&0xFF]^ SS1[(g_input1 >>> 8)&0xFF]^ SS2[(g_input1 >>> 16)&0xFF]^ SS3[(g_input1>>>24)&0xFF];
			
			roundKey[2*j] =  K0;
			roundKey[2*j+1] = K1;
			// Even rounds rotate bytes 0..7 right by one byte, so 00 01 02 03 04 05 06 07 becomes
			// 07 00 01 02 03 04 05 06, while bytes 8..15 stay put.
			if((j % 2)==0) {
				byte Key0 = Key[7];
				Key[7] = Key[6];
				Key[6] = Key[5];
				Key[5] = Key[4];
				Key[4] = Key[3];				
				Key[3] = Key[2];
				Key[2] = Key[1];
				Key[1] = Key[0];
				Key[0] = Key0;				
			} else {
				// Odd rounds rotate bytes 8..15 left by one byte, so 08 09 0A 0B 0C 0D 0E 0F
				// becomes 09 0A 0B 0C 0D 0E 0F 08.
				byte Key0 = Key[8];
				Key[8] = Key[9];
				Key[9] = Key[10];
				Key[10] = Key[11];
				Key[11] = Key[12];
				Key[12] = Key[13];				
				Key[13] = Key[14];
				Key[14] = Key[15];
				Key[15] = Key0;				
			}			
		}
	}
	
	/* 
	 * Generate the 32 4-Byte round keys  = roundKey
	 */	
	public void generateRoundKey2(byte[] Key, int[] roundKey) throws SSOException {
		// Same schedule as generateRoundKey, but it checks the length against a literal 16 and
		// rotates the caller's own array with no copy. Each half is rotated eight times over the
		// 16 rounds, so a completed run leaves Key as it started. An exception thrown mid-loop,
		// for example from a roundKey shorter than 32 words, leaves Key rotated.
		int a,b,c,d,j,K0,K1,g_input0,g_input1; 
		if (Key == null) 
            throw new SSOException("키가 null입니다.");
		if (Key.length != 16) throw new SSOException("키의 길이가 적합하지 않습니다.");
	
		for (j=0; j<rounds; j++) {	
			
			a = ((Key[0] & 0xFF)<<24 |(Key[1] & 0xFF)<<16 |(Key[2] & 0xFF)<<8 | (Key[3] & 0xFF));
			b = ((Key[4] & 0xFF)<<24 |(Key[5] & 0xFF)<<16 |(Key[6] & 0xFF)<<8 | (Key[7] & 0xFF));
			c = ((Key[8] & 0xFF)<<24 |(Key[9] & 0xFF)<<16 |(Key[10] & 0xFF)<<8 | (Key[11] & 0xFF));
			d = ((Key[12] & 0xFF)<<24 |(Key[13] & 0xFF)<<16 |(Key[14] & 0xFF)<<8 | (Key[15] & 0xFF));
			
			g_input0 = a + c - KC[j];
			g_input1 = b - d + KC[j];
			K0 =  SS0[g_input0&0xFF]^ SS1[(g_input0 >>> 8)&0xFF]^ SS2[(g_input0 >>> 16)&0xFF]^ SS3[(g_input0>>>24)&0xFF];
			K1 =  SS0[g_input1&0xFF]^ SS1[(g_input1 >>> 8)&0xFF]^ SS2[(g_input1 >>> 16)&0xFF]^ SS3[(g_input1>>>24)&0xFF];
			
			roundKey[2*j] =  K0;
			roundKey[2*j+1] = K1;
			if((j % 2)==0) {
				byte Key0 = Key[7];
				Key[7] = Key[6];
				Key[6] = Key[5];
				Key[5] = Key[4];
				Key[4] = Key[3];				
				Key[3] = Key[2];
				Key[2] = Key[1];
				Key[1] = Key[0];
				Key[0] = Key0;				
			} else {
				byte Key0 = Key[8];
				Key[8] = Key[9];
				Key[9] = Key[10];
				Key[10] = Key[11];
				Key[11] = Key[12];
				Key[12] = Key[13];				
				Key[13] = Key[14];
				Key[14] = Key[15];
				Key[15] = Key0;				
			}
		}
	}
	
	/* 
	 * SEED Encryption
	 */	
	private void encrypt(int[] roundKey, int[] block) {		
		
		int x,y,L0,L1,R0,R1,k;
		// Scratch pair used only to swap the two halves between rounds.
		int[] temp = new int[2];
		
    	// Words 0 and 1 form the left half and words 2 and 3 the right half; the cipher works on
    	// block in place.
    	L0 = block[0];
    	L1 = block[1];
    	R0 = block[2]; 
    	R1 = block[3];
    	
    	k = 0;
    	// k advances by two each round, so round j consumes round-key words 2j and 2j+1.
    	for (int j=0; j<rounds; j++) {
    			x  = R0 ^ roundKey[k++];
    			y  = R1 ^ roundKey[k++];
    			// The round function XORs the two key-mixed words, then alternates table lookups
    			// with wrapping additions three times. The resulting x and y are XORed into the
    			// left half.
    			y = y ^ x;
    			// The top-byte lookup needs no mask because >>> 24 already yields 0..255.
    			y = SS0[y & 255] ^ SS1[(y >>> 8) & 255] ^ SS2[(y >>> 16) & 255] ^ SS3[(y >>> 24)];				
    			x = x + y;
    			x = SS0[x & 255] ^ SS1[(x >>> 8) & 255] ^ SS2[(x >>> 16) & 255] ^ SS3[(x >>> 24)];				
    			y = y + x;
    			y = SS0[y & 255] ^ SS1[(y >>> 8) & 255] ^ SS2[(y >>> 16) & 255] ^ SS3[(y >>> 24)];						
    			x = x + y;
    			 	
    			L0 = L0 ^ x;
    			L1 = L1 ^ y;

    			// The last round skips the swap, so running the same rounds with the round keys in
    			// reverse order undoes the cipher; decrypt relies on this layout.
    			if( j < rounds-1 ) { // swap
	    			temp[0]=R0; temp[1]=R1; R0=L0; R1=L1; L0=temp[0]; L1=temp[1];	
    			}
    	}
    	block[2]=R0; block[3]=R1; block[0]=L0;block[1]=L1;
	} 
	
	/* 
	 * SEED Decryption
	 */	
	private void decrypt(int[] roundKey, int[] block) {		
		
		int x,y,L0,L1,R0,R1;
		int[] temp = new int[2];
		
    	L0 = block[0];
    	L1 = block[1];
    	R0 = block[2]; 
    	R1 = block[3];
    	
    	// round keys are consumed in reverse, two words per round
    	for (int j=roundKeyWords-1; j>0; ) {
    			// j starts at the odd index 31, so y takes the odd word and x the even word below
    			// it, the same pairing encryption used. The first pass uses words 31 and 30 and
    			// the last pass uses words 1 and 0.
    			y  = R1 ^ roundKey[j--];	
    			x  = R0 ^ roundKey[j--];
    			y = y ^ x;
    			y = SS0[y & 255] ^ SS1[(y >>> 8) & 255] ^ SS2[(y >>> 16) & 255] ^ SS3[(y >>> 24)];				
    			x = x + y;
    			x = SS0[x & 255] ^ SS1[(x >>> 8) & 255] ^ SS2[(x >>> 16) & 255] ^ SS3[(x >>> 24)];				
    			y = y + x;
    			y = SS0[y & 255] ^ SS1[(y >>> 8) & 255] ^ SS2[(y >>> 16) & 255] ^ SS3[(y >>> 24)];						
    			x = x + y;
    			 	
    			L0 = L0 ^ x;
    			L1 = L1 ^ y;

    			// j falls by two per pass, giving 16 passes. After the last pass j is -1, so the
    			// final swap is skipped, mirroring encrypt.
    			if( j > 0 ) { // swap
	    			temp[0]=R0; temp[1]=R1; R0=L0; R1=L1; L0=temp[0]; L1=temp[1];	
    			}
    	}			
    	block[2]=R0; block[3]=R1; block[0]=L0;block[1]=L1;
	}
	
	

	/* 
	 * Pad the plaintext for CBC or ECB mode
	 */	
	public byte[] toPaddedBytes(byte[] plainText) {
		int pad, plainTextLength_PAD;
		int plainTextLength = plainText.length;
		
		// pad is always between 1 and 16. A 5-byte input gets 11 bytes of value 11 (16 in total),
		// a 16-byte input gets a whole extra block of 16s, and an empty input becomes 16 bytes of
		// value 16.
		pad = blockSize - plainTextLength % blockSize;
		plainTextLength_PAD = plainTextLength + pad;
		byte[] plainText_PAD = new byte[plainTextLength_PAD];
		System.arraycopy(plainText, 0, plainText_PAD, 0, plainTextLength);
		
		// Every pad byte holds the count, so toUnpaddedBytes only needs the last byte to know how
		// much to drop.
		for (int i = 0; i < pad; i++) plainText_PAD[plainTextLength + i] = (byte)(pad & 0xFF);

		return plainText_PAD;
	}

	/* 
	 * Remove Pad the plaintext for CBC or ECB mode
	 */	
	public byte[] toUnpaddedBytes(byte[] plainText_PAD) {
		int compare = plainText_PAD.length;
		// The last byte is read as the number of bytes to drop, so input is expected to come from
		// toPaddedBytes. For example, 32 bytes ending in 0x05 give back the first 27. An empty
		// array makes the index -1 and throws ArrayIndexOutOfBoundsException.
		int pad = plainText_PAD[compare -1];
		
		byte[] plainText = new byte[plainText_PAD.length - pad];
		System.arraycopy(plainText_PAD, 0, plainText, 0, plainText.length);
		
		return plainText;
	}

	/* 
	 * CBC Encryption
	 */	
	public byte[] CBC_encrypt(byte[] plainText) throws SSOException {
		
		int[] roundKey = new int[roundKeyWords];
		int plainTextLength = plainText.length;		
		// The output has the input's length, and the input must be a multiple of 16 bytes, as
		// toPaddedBytes yields; a shorter final block makes the reads below run past the array and
		// throw ArrayIndexOutOfBoundsException.
		byte[] cipherText = new byte[plainTextLength];
		int[] block = new int[4];  // 16bytes
		int[] IV = new int[4];  // 16bytes
		
		generateRoundKey(roundKey); // Generate the 32 4-Byte round keys  = roundKey
	
		// Convert IV to an array of 128-bit blocks
		int m=0;
		// Packs the 16 IV bytes into four big-endian words; the last read uses m without an
		// increment because nothing follows it.
		IV[0] = ((defaultIV[m++] & 0xFF)<<24 | (defaultIV[m++] & 0xFF)<<16 | (defaultIV[m++] & 0xFF)<<8 | (defaultIV[m++] & 0xFF));
		IV[1] = ((defaultIV[m++] & 0xFF)<<24 | (defaultIV[m++] & 0xFF)<<16 | (defaultIV[m++] & 0xFF)<<8 | (defaultIV[m++] & 0xFF));
		IV[2] = ((defaultIV[m++] & 0xFF)<<24 | (defaultIV[m++] & 0xFF)<<16 | (defaultIV[m++] & 0xFF)<<8 | (defaultIV[m++] & 0xFF));
		IV[3] = ((defaultIV[m++] & 0xFF)<<24 | (defaultIV[m++] & 0xFF)<<16 | (defaultIV[m++] & 0xFF)<<8 | (defaultIV[m] & 0xFF));		
		
		// i = byte offset of the current block
		for (int i=0; i<plainTextLength; i=i+16) {	
			
			// Convert byte array to an array of 128-bit blocks
			m=i;
			// Packs bytes i..i+15 big-endian into the four words, the same layout used for the key
			// and the IV.
			block[0] = ((plainText[m++] & 0xFF)<<24 | (plainText[m++] & 0xFF)<<16 | (plainText[m++] & 0xFF)<<8 | (plainText[m++] & 0xFF));
			block[1] = ((plainText[m++] & 0xFF)<<24 | (plainText[m++] & 0xFF)<<16 | (plainText[m++] & 0xFF)<<8 | (plainText[m++] & 0xFF));
			block[2] = ((plainText[m++] & 0xFF)<<24 | (plainText[m++] & 0xFF)<<16 | (plainText[m++] & 0xFF)<<8 | (plainText[m++] & 0xFF));
			block[3] = ((plainText[m++] & 0xFF)<<24 | (plainText[m++] & 0xFF)<<16 | (plainText[m++] & 0xFF)<<8 | (plainText[m] & 0xFF));

			// CBC encryption
			block[0] ^= IV[0]; block[1] ^= IV[1]; block[2] ^= IV[2]; block[3] ^= IV[3];
			// The block was just XORed with the previous ciphertext block, or with the IV for the
			// first block, before being encrypted.
			encrypt(roundKey, block);							
			// The new ciphertext becomes the chaining value for the next block, so blocks have to
			// be processed in order.
			IV[0]=block[0]; IV[1]=block[1]; IV[2]=block[2]; IV[3]=block[3];	
			
			int L0 = block[0]; int L1 = block[1]; 
	    	int R0 = block[2]; int R1 = block[3]; 
			m=i;
			// Unpacks big-endian. The & 0xFF after the signed >> discards sign bits, so each
			// stored byte is exact.
			cipherText[m++] = (byte)((L0>> 24) & 0xFF); cipherText[m++] = (byte)((L0>> 16) & 0xFF);
			cipherText[m++] = (byte)((L0>> 8) & 0xFF); cipherText[m++] = (byte)((L0) & 0xFF);		
			cipherText[m++] = (byte)((L1>> 24) & 0xFF); cipherText[m++] = (byte)((L1>> 16) & 0xFF);
			cipherText[m++] = (byte)((L1>> 8) & 0xFF); cipherText[m++] = (byte)((L1) & 0xFF);	
			cipherText[m++] = (byte)((R0>> 24) & 0xFF); cipherText[m++] = (byte)((R0>> 16) & 0xFF);
			cipherText[m++] = (byte)((R0>> 8) & 0xFF); cipherText[m++] = (byte)((R0) & 0xFF);	
			cipherText[m++] = (byte)((R1>> 24) & 0xFF); cipherText[m++] = (byte)((R1>> 16) & 0xFF);
			cipherText[m++] = (byte)((R1>> 8) & 0xFF); cipherText[m++] = (byte)((R1) & 0xFF);							
		}
		
		return cipherText;
	}

	/* 
	 * CBC Decryption
	 */	
	public byte[] CBC_decrypt(byte[] cipherText) throws SSOException {
		
		int[] roundKey = new int[roundKeyWords];
		int cipherTextLength = cipherText.length;		
		byte[] decryptedText = new byte[cipherTextLength];
		int[] block = new int[4];  // 16bytes
		int[] IV = new int[4];  // 16bytes
		
		generateRoundKey(roundKey); // Generate the 32 4-Byte round keys  = roundKey
		
		// A length that is not a multiple of 16 returns the input array itself, undecrypted, after
		// the key has already been expanded.
		if (cipherTextLength % blockSize != 0) return cipherText;
	
		// Convert IV to an array of 128-bit blocks
		int m=0;
		IV[0] = ((defaultIV[m++] & 0xFF)<<24 | (defaultIV[m++] & 0xFF)<<16 | (defaultIV[m++] & 0xFF)<<8 | (defaultIV[m++] & 0xFF));
		IV[1] = ((defaultIV[m++] & 0xFF)<<24 | (defaultIV[m++] & 0xFF)<<16 | (defaultIV[m++] & 0xFF)<<8 | (defaultIV[m++] & 0xFF));
		IV[2] = ((defaultIV[m++] & 0xFF)<<24 | (defaultIV[m++] & 0xFF)<<16 | (defaultIV[m++] & 0xFF)<<8 | (defaultIV[m++] & 0xFF));
		IV[3] = ((defaultIV[m++] & 0xFF)<<24 | (defaultIV[m++] & 0xFF)<<16 | (defaultIV[m++] & 0xFF)<<8 | (defaultIV[m] & 0xFF));		
		
		// i = byte offset of the current block
		for (int i=0; i<cipherTextLength; i=i+16) {	
			// Convert byte array to an array of 128-bit blocks
			m=i;
			block[0] = ((cipherText[m++] & 0xFF)<<24 | (cipherText[m++] & 0xFF)<<16 | (cipherText[m++] & 0xFF)<<8 | (cipherText[m++] & 0xFF));
			block[1] = ((cipherText[m++] & 0xFF)<<24 | (cipherText[m++] & 0xFF)<<16 | (cipherText[m++] & 0xFF)<<8 | (cipherText[m++] & 0xFF));
			block[2] = ((cipherText[m++] & 0xFF)<<24 | (cipherText[m++] & 0xFF)<<16 | (cipherText[m++] & 0xFF)<<8 | (cipherText[m++] & 0xFF));
			block[3] = ((cipherText[m++] & 0xFF)<<24 | (cipherText[m++] & 0xFF)<<16 | (cipherText[m++] & 0xFF)<<8 | (cipherText[m] & 0xFF));

			// Keeps the ciphertext words before decrypt overwrites block; they become the chaining
			// value for the next block.
			int L0 = block[0]; int L1 = block[1]; 
	    	int R0 = block[2]; int R1 = block[3]; 
			decrypt(roundKey, block);							

			// XOR with the previous ciphertext block, or with the IV for the first block, recovers
			// the plaintext.
			block[0] ^= IV[0]; block[1] ^= IV[1]; block[2] ^= IV[2]; block[3] ^= IV[3];
			IV[0]=L0; IV[1]=L1; IV[2]=R0; IV[3]=R1;	
			
			m=i;
			decryptedText[m++] = (byte)((block[0]>> 24) & 0xFF); decryptedText[m++] = (byte)((block[0]>> 16) & 0xFF);
			decryptedText[m++] = (byte)((block[0]>> 8) & 0xFF); decryptedText[m++] = (byte)((block[0]) & 0xFF);		
			decryptedText[m++] = (byte)((block[1]>> 24) & 0xFF); decryptedText[m++] = (byte)((block[1]>> 16) & 0xFF);
			decryptedText[m++] = (byte)((block[1]>> 8) & 0xFF); decryptedText[m++] = (byte)((block[1]) & 0xFF);	
			decryptedText[m++] = (byte)((block[2]>> 24) & 0xFF); decryptedText[m++] = (byte)((block[2]>> 16) & 0xFF);
			decryptedText[m++] = (byte)((block[2]>> 8) & 0xFF); decryptedText[m++] = (byte)((block[2]) & 0xFF);	
			decryptedText[m++] = (byte)((block[3]>> 24) & 0xFF); decryptedText[m++] = (byte)((block[3]>> 16) & 0xFF);
			decryptedText[m++] = (byte)((block[3]>> 8) & 0xFF); decryptedText[m++] = (byte)((block[3]) & 0xFF);							
		}
		
		return decryptedText;
	}

	/* 
	 * ECB Encryption
	 */	
	public byte[] ECB_encrypt(byte[] plainText) throws SSOException {
		
		int[] roundKey = new int[roundKeyWords];
		int plainTextLength = plainText.length;		
		byte[] cipherText = new byte[plainTextLength];
		int[] block = new int[4];  // 16bytes

		// Returns the same input array, unencrypted, when its length is not a multiple of 16;
		// doFixedEncrypt always pads first, so its calls never take this path.
		if (plainTextLength % blockSize != 0) return plainText;
		
		generateRoundKey(roundKey); // Generate the 32 4-Byte round keys  = roundKey
	
		// i = byte offset of the current block
		for (int i=0; i<plainTextLength; i=i+16) {	
			
			// Convert byte array to an array of 128-bit blocks
			int m=i;
			// Big-endian packing of bytes i..i+15, matching the layout that ECB_decrypt unpacks.
			block[0] = ((plainText[m++] & 0xFF)<<24 | (plainText[m++] & 0xFF)<<16 | (plainText[m++] & 0xFF)<<8 | (plainText[m++] & 0xFF));
			block[1] = ((plainText[m++] & 0xFF)<<24 | (plainText[m++] & 0xFF)<<16 | (plainText[m++] & 0xFF)<<8 | (plainText[m++] & 0xFF));
			block[2] = ((plainText[m++] & 0xFF)<<24 | (plainText[m++] & 0xFF)<<16 | (plainText[m++] & 0xFF)<<8 | (plainText[m++] & 0xFF));
			block[3] = ((plainText[m++] & 0xFF)<<24 | (plainText[m++] & 0xFF)<<16 | (plainText[m++] & 0xFF)<<8 | (plainText[m] & 0xFF));

			// ECB encryption
			encrypt(roundKey, block);					
			
			// Each block is encrypted on its own with the same round keys, so equal 16-byte
			// plaintext blocks give equal ciphertext blocks.
			int L0 = block[0]; int L1 = block[1]; 
	    	int R0 = block[2]; int R1 = block[3]; 
			m=i;
			cipherText[m++] = (byte)((L0>> 24) & 0xFF); cipherText[m++] = (byte)((L0>> 16) & 0xFF);
			cipherText[m++] = (byte)((L0>> 8) & 0xFF); cipherText[m++] = (byte)((L0) & 0xFF);		
			cipherText[m++] = (byte)((L1>> 24) & 0xFF); cipherText[m++] = (byte)((L1>> 16) & 0xFF);
			cipherText[m++] = (byte)((L1>> 8) & 0xFF); cipherText[m++] = (byte)((L1) & 0xFF);	
			cipherText[m++] = (byte)((R0>> 24) & 0xFF); cipherText[m++] = (byte)((R0>> 16) & 0xFF);
			cipherText[m++] = (byte)((R0>> 8) & 0xFF); cipherText[m++] = (byte)((R0) & 0xFF);	
			cipherText[m++] = (byte)((R1>> 24) & 0xFF); cipherText[m++] = (byte)((R1>> 16) & 0xFF);
			cipherText[m++] = (byte)((R1>> 8) & 0xFF); cipherText[m++] = (byte)((R1) & 0xFF);							
		}
		return cipherText;
	}
	
	/* 
	 * ECB Decryption
	 */	
	public byte[] ECB_decrypt(byte[] cipherText) throws SSOException {
		
		int[] roundKey = new int[roundKeyWords];
		int cipherTextLength = cipherText.length;		
		byte[] decryptedText = new byte[cipherTextLength];
		int[] block = new int[4];  // 16bytes
		
		// As in ECB_encrypt, input that is not a whole number of blocks comes back as the same
		// array, unchanged.
		if (cipherTextLength % blockSize != 0) return cipherText;
		
		generateRoundKey(roundKey); // Generate the 32 4-Byte round keys  = roundKey
	
		// i = byte offset of the current block
		for (int i=0; i<cipherTextLength; i=i+16) {	
			// Convert byte array to an array of 128-bit blocks
			int m=i;
			block[0] = ((cipherText[m++] & 0xFF)<<24 | (cipherText[m++] & 0xFF)<<16 | (cipherText[m++] & 0xFF)<<8 | (cipherText[m++] & 0xFF));
			block[1] = ((cipherText[m++] & 0xFF)<<24 | (cipherText[m++] & 0xFF)<<16 | (cipherText[m++] & 0xFF)<<8 | (cipherText[m++] & 0xFF));
			block[2] = ((cipherText[m++] & 0xFF)<<24 | (cipherText[m++] & 0xFF)<<16 | (cipherText[m++] & 0xFF)<<8 | (cipherText[m++] & 0xFF));
			block[3] = ((cipherText[m++] & 0xFF)<<24 | (cipherText[m++] & 0xFF)<<16 | (cipherText[m++] & 0xFF)<<8 | (cipherText[m] & 0xFF));

			// Decrypts in place, and nothing is chained between blocks, so each block can be
			// recovered without the others.
			decrypt(roundKey, block);							

			m=i;
			// Unpacks the decrypted words big-endian back into the same offsets i..i+15.
			decryptedText[m++] = (byte)((block[0]>> 24) & 0xFF); decryptedText[m++] = (byte)((block[0]>> 16) & 0xFF);
			decryptedText[m++] = (byte)((block[0]>> 8) & 0xFF); decryptedText[m++] = (byte)((block[0]) & 0xFF);		
			decryptedText[m++] = (byte)((block[1]>> 24) & 0xFF); decryptedText[m++] = (byte)((block[1]>> 16) & 0xFF);
			decryptedText[m++] = (byte)((block[1]>> 8) & 0xFF); decryptedText[m++] = (byte)((block[1]) & 0xFF);	
			decryptedText[m++] = (byte)((block[2]>> 24) & 0xFF); decryptedText[m++] = (byte)((block[2]>> 16) & 0xFF);
			decryptedText[m++] = (byte)((block[2]>> 8) & 0xFF); decryptedText[m++] = (byte)((block[2]) & 0xFF);	
			decryptedText[m++] = (byte)((block[3]>> 24) & 0xFF); decryptedText[m++] = (byte)((block[3]>> 16) & 0xFF);
			decryptedText[m++] = (byte)((block[3]>> 8) & 0xFF); decryptedText[m++] = (byte)((block[3]) & 0xFF);							
		}
		return decryptedText;
	}
	
	/**
	 * Encodes data with the platform default charset, pads it to a whole number of blocks and
	 * ECB-encrypts it with the built-in key before ByteUtil turns the bytes into a String. A
	 * 5-byte encoding gives 16 ciphertext bytes and a 16-byte encoding gives 32. A null data
	 * throws NullPointerException from getBytes.
	 */
	public static String doFixedEncrypt(String data) throws SSOException {
        return ByteUtil.toHexString(instance.ECB_encrypt(instance.toPaddedBytes(data.getBytes())));
    }
       
    /**
     * Reverses doFixedEncrypt: ByteUtil.toBytes, then ECB decryption, then pad removal, then
     * decoding with the default charset. The round trip returns the original text only when both
     * sides use the same default charset. If toBytes yields a length that is not a multiple of 16,
     * ECB_decrypt returns those bytes unchanged and toUnpaddedBytes still drops as many bytes as
     * their last byte gives.
     */
    public static String doFixedDecrypt(String data) throws SSOException {
    	return new String(instance.toUnpaddedBytes(instance.ECB_decrypt(ByteUtil.toBytes(data))));
    }
	
}
