/*
 * Holds only static lookup tables, with no methods. The two 11-byte level arrays, warm and cool,
 * are the source from which the fixed two-byte presets and the 121-pair BluetoochLightInfo grid
 * copy their values. Two 11-label string arrays feed BluetoochLightStirnInfo in the same way. The
 * flat int tables (BluetoochLightColor and the BluetoochLightColor14 to 06 series) also hold 121
 * entries each, in 11 rows of 11, matching the grid's size. In those int tables, equal rows repeat
 * in the same groups as the grid: rows 0-1, 2-3, 4-6, 7-8 and 9-10.
 */
package jp.co.elrelin.smt.remote03.act.view;

/**
 * Every field is public and static and is filled once, when the class is initialised, in the order
 * the fields are written. The fields that index warm, cool, warmst or coolst must stay below those
 * arrays, or Java rejects them as illegal forward references. Because bytes and string references
 * are copied into the derived arrays at that moment, a later write to warm[0] does not change
 * WarmLight or any BluetoochLightInfo pair.
 */
public class ColorConfig {

  /**
   * Entries 0 to 9 step down by 2, from 106 to 88. Entry 10 is written as (byte)218, which does
   * not fit a signed byte and wraps to 218 - 256 = -38. Index i lines up with warmst[i], so index
   * 0 carries the label "Y:100%" and index 10 carries "Y:0%". The whole lookup scheme relies on
   * valid indices running from 0 to 10.
   */
  public static byte[] warm=new byte[]{   106,104,102,100,98,96,94,92,90,88,(byte)218 };
  /**
   * Same shape as warm: 126 down to 108 in steps of 2, then (byte)220, stored as -36. Each index
   * is paired with the coolst label of the same index. For example, cool[7] is 112, labelled
   * "B:30%".
   */
  public static byte[] cool=new byte[]{   126,124,122,120,118,116,114,112,110,108,(byte)220 };

    //各色の輝度の割合
    public static String[] warmst=new String[] {"Y:100%","Y:90%","Y:80%","Y:70%","Y:60%","Y:50%","Y:40%","Y:30%","Y:20%","Y:10%","Y:0%"};
    /**
     * The label arrays keep the 11-entry length and index order of warm and cool. This is what
     * lets a string pair in BluetoochLightStirnInfo name the byte pair at the same grid position.
     */
    public static String[] coolst=new String[] {"B:100%","B:90%","B:80%","B:70%","B:60%","B:50%","B:40%","B:30%","B:20%","B:10%","B:0%"};

    //ONOFF

    public static byte[] ONlight = new byte[]{(byte)0x9A,(byte)0x9A,};
    /**
     * ONlight and OFFlight each hold two equal bytes; the trailing comma inside the initialiser
     * adds no element. Like WarmLight, MediumLight, CoolLight and NightLight, they are two-element
     * arrays. Warm and Cool take index 10 on one side and index 0 on the other, while Medium takes
     * index 0 on both sides.
     */
    public static byte[] OFFlight = new byte[]{(byte)0x08,(byte)0x08,};

    //ホワイトバランス調整

    //Warm
    public static byte[] WarmLight = new byte[]{warm[0],cool[10]};
    //Medium
    public static byte[] MediumLight = new byte[]{warm[0],cool[0]};
    //Cool
    public static byte[] CoolLight = new byte[]{warm[10],cool[0]};

    //NightColor
    public static byte[] NightLight = new byte[]{(byte)0x2A,(byte)0x2A,};


    //明るさごとのcolor
    public static byte[][] BluetoochLightInfo = new byte[][]{
          {warm[0],cool[10]},{warm[0],cool[10]},{warm[0],cool[7]},{warm[0],cool[5]},{warm[0],cool[3]},{warm[0],cool[0]},{warm[3],cool[0]},{warm[5],cool[0]},{warm[7],cool[0]},{warm[10],cool[0]},{warm[10],cool[0]},
          {warm[0],cool[10]},{warm[0],cool[10]},{warm[0],cool[7]},{warm[0],cool[5]},{warm[0],cool[3]},{warm[0],cool[0]},{warm[3],cool[0]},{warm[5],cool[0]},{warm[7],cool[0]},{warm[10],cool[0]},{warm[10],cool[0]},
          {warm[2],cool[10]},{warm[2],cool[10]},{warm[2],cool[7]},{warm[2],cool[6]},{warm[1],cool[4]},{warm[2],cool[2]},{warm[4],cool[1]},{warm[6],cool[2]},{warm[7],cool[2]},{warm[10],cool[2]},{warm[10],cool[2]},
          {warm[2],cool[10]},{warm[2],cool[10]},{warm[2],cool[7]},{warm[2],cool[6]},{warm[1],cool[4]},{warm[2],cool[2]},{warm[4],cool[1]},{warm[6],cool[2]},{warm[7],cool[2]},{warm[10],cool[2]},{warm[10],cool[2]},
          {warm[4],cool[10]},{warm[4],cool[10]},{warm[4],cool[8]},{warm[4],cool[7]},{warm[4],cool[6]},{warm[4],cool[4]},{warm[6],cool[4]},{warm[7],cool[4]},{warm[8],cool[4]},{warm[10],cool[4]},{warm[10],cool[4]},
          {warm[4],cool[10]},{warm[4],cool[10]},{warm[4],cool[8]},{warm[4],cool[7]},{warm[4],cool[6]},{warm[4],cool[4]},{warm[6],cool[4]},{warm[7],cool[4]},{warm[8],cool[4]},{warm[10],cool[4]},{warm[10],cool[4]},
          {warm[4],cool[10]},{warm[4],cool[10]},{warm[4],cool[8]},{warm[4],cool[7]},{warm[4],cool[6]},{warm[4],cool[4]},{warm[6],cool[4]},{warm[7],cool[4]},{warm[8],cool[4]},{warm[10],cool[4]},{warm[10],cool[4]},
          {warm[7],cool[10]},{warm[7],cool[10]},{warm[6],cool[9]},{warm[6],cool[8]},{warm[5],cool[7]},{warm[6],cool[6]},{warm[7],cool[5]},{warm[8],cool[6]},{warm[9],cool[6]},{warm[10],cool[7]},{warm[10],cool[7]},
          {warm[7],cool[10]},{warm[7],cool[10]},{warm[6],cool[9]},{warm[6],cool[8]},{warm[5],cool[7]},{warm[6],cool[6]},{warm[7],cool[5]},{warm[8],cool[6]},{warm[9],cool[6]},{warm[10],cool[7]},{warm[10],cool[7]},
          {warm[9],cool[10]},{warm[9],cool[10]},{warm[8],cool[10]},{warm[8],cool[9]},{warm[7],cool[8]},{warm[7],cool[7]},{warm[8],cool[7]},{warm[9],cool[8]},{warm[10],cool[8]},{warm[10],cool[9]},{warm[10],cool[9]},
          {warm[9],cool[10]},{warm[9],cool[10]},{warm[8],cool[10]},{warm[8],cool[9]},{warm[7],cool[8]},{warm[7],cool[7]},{warm[8],cool[7]},{warm[9],cool[8]},{warm[10],cool[8]},{warm[10],cool[9]},{warm[10],cool[9]},
    	  };

     /**
      * Built with exactly the same warm and cool index pattern as BluetoochLightInfo, row by row,
      * so entry k here gives the text for byte pair k there. For example, entry 2 is {warmst[0],
      * coolst[7]}, which is {"Y:100%", "B:30%"}, and it matches the bytes {106, 112}. Each row
      * starts with two identical pairs and ends with two identical pairs. Editing one grid without
      * the other breaks this correspondence. In the BluetoochLightColor14 to 06 tables that
      * follow, each row is symmetric about its middle column; for example, row 0 of the 14 table
      * is 38,38,46,50,58,75,58,50,46,38,38. The values shrink from table to table: that middle
      * entry falls from 75 to 55, 47, 42 and then 35.
      */
     public static String[][] BluetoochLightStirnInfo = new String[][]{
		  {warmst[0],coolst[10]},{warmst[0],coolst[10]},{warmst[0],coolst[7]},{warmst[0],coolst[5]},{warmst[0],coolst[3]},{warmst[0],coolst[0]},{warmst[3],coolst[0]},{warmst[5],coolst[0]},{warmst[7],coolst[0]},{warmst[10],coolst[0]},{warmst[10],coolst[0]},
		  {warmst[0],coolst[10]},{warmst[0],coolst[10]},{warmst[0],coolst[7]},{warmst[0],coolst[5]},{warmst[0],coolst[3]},{warmst[0],coolst[0]},{warmst[3],coolst[0]},{warmst[5],coolst[0]},{warmst[7],coolst[0]},{warmst[10],coolst[0]},{warmst[10],coolst[0]},
		  {warmst[2],coolst[10]},{warmst[2],coolst[10]},{warmst[2],coolst[7]},{warmst[2],coolst[6]},{warmst[1],coolst[4]},{warmst[2],coolst[2]},{warmst[4],coolst[1]},{warmst[6],coolst[2]},{warmst[7],coolst[2]},{warmst[10],coolst[2]},{warmst[10],coolst[2]},
		  {warmst[2],coolst[10]},{warmst[2],coolst[10]},{warmst[2],coolst[7]},{warmst[2],coolst[6]},{warmst[1],coolst[4]},{warmst[2],coolst[2]},{warmst[4],coolst[1]},{warmst[6],coolst[2]},{warmst[7],coolst[2]},{warmst[10],coolst[2]},{warmst[10],coolst[2]},
		  {warmst[4],coolst[10]},{warmst[4],coolst[10]},{warmst[4],coolst[8]},{warmst[4],coolst[7]},{warmst[4],coolst[6]},{warmst[4],coolst[4]},{warmst[6],coolst[4]},{warmst[7],coolst[4]},{warmst[8],coolst[4]},{warmst[10],coolst[4]},{warmst[10],coolst[4]},
		  {warmst[4],coolst[10]},{warmst[4],coolst[10]},{warmst[4],coolst[8]},{warmst[4],coolst[7]},{warmst[4],coolst[6]},{warmst[4],coolst[4]},{warmst[6],coolst[4]},{warmst[7],coolst[4]},{warmst[8],coolst[4]},{warmst[10],coolst[4]},{warmst[10],coolst[4]},
		  {warmst[4],coolst[10]},{warmst[4],coolst[10]},{warmst[4],coolst[8]},{warmst[4],coolst[7]},{warmst[4],coolst[6]},{warmst[4],coolst[4]},{warmst[6],coolst[4]},{warmst[7],coolst[4]},{warmst[8],coolst[4]},{warmst[10],coolst[4]},{warmst[10],coolst[4]},
		  {warmst[7],coolst[10]},{warmst[7],coolst[10]},{warmst[6],coolst[9]},{warmst[6],coolst[8]},{warmst[5],coolst[7]},{warmst[6],coolst[6]},{warmst[7],coolst[5]},{warmst[8],coolst[6]},{warmst[9],coolst[6]},{warmst[10],coolst[7]},{warmst[10],coolst[7]},
		  {warmst[7],coolst[10]},{warmst[7],coolst[10]},{warmst[6],coolst[9]},{warmst[6],coolst[8]},{warmst[5],coolst[7]},{warmst[6],coolst[6]},{warmst[7],coolst[5]},{warmst[8],coolst[6]},{warmst[9],coolst[6]},{warmst[10],coolst[7]},{warmst[10],coolst[7]},
		  {warmst[9],coolst[10]},{warmst[9],coolst[10]},{warmst[8],coolst[10]},{warmst[8],coolst[9]},{warmst[7],coolst[8]},{warmst[7],coolst[7]},{warmst[8],coolst[7]},{warmst[9],coolst[8]},{warmst[10],coolst[8]},{warmst[10],coolst[9]},{warmst[10],coolst[9]},
		  {warmst[9],coolst[10]},{warmst[9],coolst[10]},{warmst[8],coolst[10]},{warmst[8],coolst[9]},{warmst[7],coolst[8]},{warmst[7],coolst[7]},{warmst[8],coolst[7]},{warmst[9],coolst[8]},{warmst[10],coolst[8]},{warmst[10],coolst[9]},{warmst[10],coolst[9]},
    	  };

     //明るさごとのcolor
     public static int[] BluetoochLightColor = new int[]{
 		 -531145,-398498,-266113,-330329,-329521,-591634,-1313542,-2297605,-3479559,-4596235,-5778960,
 		 -468207,-400573,-333209,-397169,-593218,-986395,-1970700,-3283209,-4465164,-5582096,-6961686,
 		 -470260,-600303,-532410,-596365,-1120343,-1710119,-2891285,-4203793,-5647889,-7159064,-7619611,
 		 -604146,-537325,-666583,-1255594,-1910893,-2697014,-4075045,-5518621,-6962458,-7817246,-8343586,
 		 -606449,-670959,-800472,-1717683,-2700923,-3421766,-5061938,-6570793,-7620641,-8540964,-9133354,
 		 -740847,-607978,-1130458,-2180020,-3359359,-4342608,-5982526,-7228979,-8475946,-9264426,-9922608,
 		 -809460,-938478,-1527261,-2838455,-4149385,-5197660,-6575432,-8150336,-9199925,-10054451,-10712378,
 		 -746741,-1073137,-1792733,-3366074,-4742031,-5921896,-7496277,-8874057,-10121022,-10974778,-11501888,
 		 -1011961,-1207292,-2123489,-4024510,-5466519,-6776943,-8220001,-9598035,-10975816,-11764289,-12487494,
 		 -1147389,-1341946,-2586085,-4420801,-6124700,-7500922,-8943980,-10518623,-11634002,-12815689,-13473870,
 		 -1215744,-1475833,-2785253,-4816837,-6717347,-8224389,-9667702,-11045222,-12423258,-13473617,-14262612,
  		};

    //各色の明るさ度合い(14)
    public static int[] BluetoochLightColor14 = new int[]{
      38,38,46,50,58,75,58,50,46,38,38,
      38,38,46,50,58,75,58,50,46,38,38,
      25,25,32,35,47,49,47,35,32,25,25,
      25,25,32,35,47,49,47,35,32,25,25,
      17,17,23,25,27,33,27,25,23,17,17,
      17,17,23,25,27,33,27,25,23,17,17,
      17,17,23,25,27,33,27,25,23,17,17,
      9,9,15,16,21,20,21,16,15,9,9,
      9,9,15,16,21,20,21,16,15,9,9,
      6,6,7,11,14,16,14,11,7,6,6,
      6,6,7,11,14,16,14,11,7,6,6,
    };
    //各色の明るさ度合い(12)
    public static int[] BluetoochLightColor12 = new int[]{
      28,28,33,37,42,55,42,37,33,28,28,
      28,28,33,37,42,55,42,37,33,28,28,
      18,18,23,25,35,36,35,25,23,18,18,
      18,18,23,25,35,36,35,25,23,18,18,
      12,12,16,18,20,24,20,18,16,12,12,
      12,12,16,18,20,24,20,18,16,12,12,
      12,12,16,18,20,24,20,18,16,12,12,
      6,6,11,12,15,15,15,12,11,6,6,
      6,6,11,12,15,15,15,12,11,6,6,
      4,4,5,8,10,12,10,8,5,4,4,
      4,4,5,8,10,12,10,8,5,4,4,
    };
    //各色の明るさ度合い(10)
    public static int[] BluetoochLightColor10 = new int[]{
      24,24,28,32,36,47,36,32,28,24,24,
      24,24,28,32,36,47,36,32,28,24,24,
      16,16,20,22,30,31,30,22,20,16,16,
      16,16,20,22,30,31,30,22,20,16,16,
      11,11,14,15,17,21,17,15,14,11,11,
      11,11,14,15,17,21,17,15,14,11,11,
      11,11,14,15,17,21,17,15,14,11,11,
      5,5,9,10,13,13,13,10,9,5,5,
      5,5,9,10,13,13,13,10,9,5,5,
      3,3,4,7,9,10,9,7,4,3,3,
      3,3,4,7,9,10,9,7,4,3,3,
    };
    //各色の明るさ度合い(8)
    public static int[] BluetoochLightColor08 = new int[]{
      21,21,25,28,32,42,32,28,25,21,21,
      21,21,25,28,32,42,32,28,25,21,21,
      14,14,18,19,26,28,26,19,18,14,14,
      14,14,18,19,26,28,26,19,18,14,14,
      10,10,13,14,15,19,15,14,13,10,10,
      10,10,13,14,15,19,15,14,13,10,10,
      10,10,13,14,15,19,15,14,13,10,10,
      5,5,8,9,12,12,12,9,8,5,5,
      5,5,8,9,12,12,12,9,8,5,5,
      3,3,4,6,8,9,8,6,4,3,3,
      3,3,4,6,8,9,8,6,4,3,3,
    };
    //各色の明るさ度合い(6)
    public static int[] BluetoochLightColor06 = new int[]{
      17,17,21,24,27,35,27,24,21,17,17,
      17,17,21,24,27,35,27,24,21,17,17,
      11,11,15,16,22,23,22,16,15,11,11,
      11,11,15,16,22,23,22,16,15,11,11,
      8,8,11,12,13,16,13,12,11,8,8,
      8,8,11,12,13,16,13,12,11,8,8,
      8,8,11,12,13,16,13,12,11,8,8,
      4,4,7,8,10,10,10,8,7,4,4,
      4,4,7,8,10,10,10,8,7,4,4,
      2,2,3,5,7,8,7,5,3,2,2,
      2,2,3,5,7,8,7,5,3,2,2,
    };
}
