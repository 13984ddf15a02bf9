/*
 * Drives the game as a state machine split between update, which builds and loads objects and
 * advances the state, and render, which draws the current state and also moves the state on prompt
 * answers. The path runs from building the 3D view, camera, renderer and game objects in state 2,
 * through the start and sound prompts, loading the sceneIds batch, the splash images and the title
 * screen, into the menu (8) and play (9), with states 10 and 11 entered on pause. Built objects
 * are shared through static SceneRenderer fields, and cleanup releases them behind the static
 * initialized flag. Pausing passes through pauseState: requestPause moves 0 to 1, states 8 and 9
 * move 1 to 2, and update resumes sound when it finds 3.
 */
package unnamed;

import ToCARD3.ToCARD3_2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;

public final class GameScene extends Game {

   /**
    * Set by the constructor and static, so exit() quits through the host of the most recently
    * constructed GameScene.
    */
   private static ToCARD3_2 host;
   /**
    * Index into splashIds and splashColors during state 6; it only moves when drawSplash reports
    * the current image done, and it is set to 25 once all three have shown.
    */
   private int splashIndex = 0;
   /**
    * True from the end of the state 2 setup until cleanup; cleanup checks it, so a second cleanup,
    * or one before anything was built, skips the teardown.
    */
   public static boolean initialized;
   /**
    * Read in state 13: while resources report state 6 and this is set, one segment is built per
    * update call.
    */
   public static boolean skipIntro;
   /**
    * Created by loadBackground and recropped every gameplay step by updateScene, so loadBackground
    * must have run before state 9 steps the scene.
    */
   public static Background background;
   /**
    * Batch started in state 15 and awaited in state 5. Its first entry is the image drawn on the
    * loading and title screens, its last four are the footer image followed by the three splash
    * ids, and the three sound ids are also in it, so all of these are loaded before states 5 and 6
    * use them.
    */
   public static final long[] sceneIds = new long[]{20648179427L, 1205889935987341L, 938451414149656L, 954725450605820L, 956361284007686L, 957996881992334L, 958517812296984L, 1191486258393601L, 810417823676708L, 819837092328456L, 821167362924562L, 822493047582874L, 822873048100132L, 1225899712209324L, 1118254041218777L, 1132964709579197L, 1135321943720775L, 1137677232757391L, 1138025467712665L, 1200787999231509L, 896586204192656L, 904682622917236L, 905700743901310L, 906717375305222L, 906894339488912L, 1222888242380854L, 1088025905852815L, 1097926210841715L, 1099046114536189L, 1100165862599877L, 1100376675376079L, 1192814437762583L, 823051326433230L, 831628781494962L, 832699153394108L, 833767267170244L, 834116996632398L, 1218039925458928L, 1042619772576021L, 1051678263974905L, 1052798816790403L, 1053920380133323L, 1054095761726421L, 1198701063467377L, 874346947225524L, 884728288551576L, 885848083089058L, 886970012693290L, 887076328335284L, 1188675991166025L, 779331682965468L, 786586288100032L, 787967576236746L, 789342242645330L, 789623474046428L, 1219010198837264L, 1054371621852405L, 1063189595082713L, 1065189215497059L, 1067186633305003L, 1067775975339957L, 1209372011022797L, 972651151776472L, 980863534618044L, 982605296846790L, 984343911054158L, 984693179088344L, 1211110284348507L, 985039650859530L, 992775292331246L, 994411307838968L, 996047241239808L, 996600714458762L, 1217127960122509L, 1034659747489816L, 1040230725444348L, 1041196201129222L, 1042164461787278L, 1042338486516504L, 1228155644236208L, 1138271824138069L, 1146849279199801L, 1147813413762499L, 1148781984980491L, 1149197919795733L, 1212696698037323L, 997122842677274L, 1001972266126078L, 1002987438558216L, 1004007447901968L, 1004390198560922L, 1214574186815711L, 1014673129350662L, 1020600589590762L, 1021413324671988L, 1022224971459580L, 1022297935259526L, 1199824525916400L, 887184050589717L, 894438655724281L, 895403309438595L, 896368563670731L, 896476522908373L, 1215388694270711L, 1022373624084206L, 1030345488757202L, 1032188476844252L, 1034031736581860L, 1034345750460014L, 1190057357310023L, 789903124003742L, 804012496942722L, 806625023301004L, 809242621259668L, 809901890330398L, 1203135162983862L, 919599674326031L, 925166357313267L, 926804235974013L, 928439587166021L, 928550099895887L, 1222228425948071L, 1079172303103038L, 1086426908237602L, 1087084544650796L, 1087739513233460L, 1087883867963326L, 1193831953087557L, 834395070314336L, 847782888747588L, 849985956159566L, 852190166159830L, 852568460972128L, 1213659692513973L, 1004770690533104L, 1012386072920532L, 1013351790094302L, 1014320661984614L, 1014496237939696L, 1229121993382778L, 1149408100990667L, 1160510996822447L, 1163124418705977L, 1165743505218817L, 1166432499420683L, 1221003616018004L, 1068360273483569L, 1076095914955285L, 1077320247406495L, 1078544265957607L, 1078861050781425L, 1224008461828511L, 1100586382515526L, 1113733682780202L, 1115628864070452L, 1117523242595132L, 1118040593583814L, 1204768926119144L, 928653868225309L, 935307177938433L, 936429752915339L, 937552683379667L, 937933330719709L, 1231737764103738L, 1167056031411211L, 1172627009365743L, 1174261747517305L, 1175901488273985L, 1176316390959947L, 1233373641314574L, 1176734107401143L, 1184469748872859L, 1186209593680165L, 1187946932762861L, 1188327542346743L, 1201806869610918L, 907070011629087L, 916729798449411L, 918054784159629L, 919381423156565L, 919491833549919L, 1196036250440345L, 852953912257420L, 868386135123568L, 871259721932410L, 874130488177922L, 874237241818508L, 1207476693756086L, 959139502004495L, 966514366223347L, 969131894411901L, 971746155050053L, 972196281197391L, 26319119742619L, 39736601269407L, 2523004406645998L, 2550741045680346L, 2554104364132869L, 1234957783978640L, 1235911273182999L, 1331783528546706L, 1383922278801406L, 1384848577534137L, 58827341319780L, 175083177866190L, 149802999438413L, 144116461814988L};
   /**
    * Batch started when the title screen is left in state 7; state 14 waits for it before entering
    * the menu.
    */
   public static final long[] menuIds = new long[]{1341053145264896L, 1351367565926913L, 1356968190379675L, 1360928289216948L, 1363688146393759L, 1366965401857571L, 1369989001523531L, 1385781842772688L, 1389733213608529L, 1395737578811858L, 1401492835912019L, 1411835118084308L, 1417483001002069L, 1426764426252246L, 1435693664184151L};
   /**
    * Not read in this class.
    */
   public static final long[] fallbackIds = new long[]{635478604534187L, 667290436931002L, 388262068117174L, 399993116782206L, 399366777301479L, 386419340123730L};
   /**
    * Rows share one layout of 13 entries with CommonIds.frameBase third and CommonIds.frameEnd
    * last, and their first two ids also appear in sceneIds. Not read in this class.
    */
   public static final long[][] frameTables = new long[][]{{1205889935987341L, 938451414149656L, CommonIds.frameBase, 954725450605820L, 956361284007686L, 196318725045082L, 360005792091689L, 957996881992334L, 958517812296984L, 707565237564294L, 711568148007687L, 716241073349256L, CommonIds.frameEnd}, {1191486258393601L, 810417823676708L, CommonIds.frameBase, 819837092328456L, 821167362924562L, 196318725045082L, 337467688065261L, 822493047582874L, 822873048100132L, 720875343985161L, 725239031681418L, 729838942578955L, CommonIds.frameEnd}, {1225899712209324L, 1118254041218777L, CommonIds.frameBase, 1132964709579197L, 1135321943720775L, 196318725045082L, 337467688065261L, 1137677232757391L, 1138025467712665L, 734387313868940L, 738909915355149L, 743681624944526L, CommonIds.frameEnd}, {1200787999231509L, 896586204192656L, CommonIds.frameBase, 904682622917236L, 905700743901310L, 228951887483611L, 360005792091689L, 906717375305222L, 906894339488912L, 748303010678543L, 752851401362469L, 757386887750566L, CommonIds.frameEnd}, {1222888242380854L, 1088025905852815L, CommonIds.frameBase, 1097926210841715L, 1099046114536189L, 262886425936349L, 360005792091689L, 1100165862599877L, 1100376675376079L, 761922374138663L, 766255997063848L, 770271792409129L, CommonIds.frameEnd}, {1192814437762583L, 823051326433230L, CommonIds.frameBase, 831628781494962L, 832699153394108L, 262886425936349L, 337467688065261L, 833767267170244L, 834116996632398L, 774721379451306L, 711568148007687L, 716241073349256L, CommonIds.frameEnd}, {1218039925458928L, 1042619772576021L, CommonIds.frameBase, 1051678263974905L, 1052798816790403L, 301966334286174L, 360005792091689L, 1053920380133323L, 1054095761726421L, 720875343985161L, 725239031681418L, 729838942578955L, CommonIds.frameEnd}, {1198701063467377L, 874346947225524L, CommonIds.frameBase, 884728288551576L, 885848083089058L, 301966334286174L, 337467688065261L, 886970012693290L, 887076328335284L, 734387313868940L, 738909915355149L, 743681624944526L, CommonIds.frameEnd}, {1188675991166025L, 779331682965468L, CommonIds.frameBase, 786586288100032L, 787967576236746L, 196318725045082L, 360005792091689L, 789342242645330L, 789623474046428L, 748303010678543L, 752851401362469L, 757386887750566L, CommonIds.frameEnd}, {1219010198837264L, 1054371621852405L, CommonIds.frameBase, 1063189595082713L, 1065189215497059L, 228951887483611L, 337467688065261L, 1067186633305003L, 1067775975339957L, 761922374138663L, 766255997063848L, 770271792409129L, CommonIds.frameEnd}, {1209372011022797L, 972651151776472L, CommonIds.frameBase, 980863534618044L, 982605296846790L, 196318725045082L, 360005792091689L, 984343911054158L, 984693179088344L, 774721379451306L, 711568148007687L, 707565237564294L, CommonIds.frameEnd}, {1211110284348507L, 985039650859530L, CommonIds.frameBase, 992775292331246L, 994411307838968L, 228951887483611L, 337467688065261L, 996047241239808L, 996600714458762L, 716241073349256L, 720875343985161L, 725239031681418L, CommonIds.frameEnd}, {1217127960122509L, 1034659747489816L, CommonIds.frameBase, 1040230725444348L, 1041196201129222L, 262886425936349L, 360005792091689L, 1042164461787278L, 1042338486516504L, 729838942578955L, 734387313868940L, 738909915355149L, CommonIds.frameEnd}, {1228155644236208L, 1138271824138069L, CommonIds.frameBase, 1146849279199801L, 1147813413762499L, 262886425936349L, 337467688065261L, 1148781984980491L, 1149197919795733L, 743681624944526L, 748303010678543L, 752851401362469L, CommonIds.frameEnd}, {1212696698037323L, 997122842677274L, CommonIds.frameBase, 1001972266126078L, 1002987438558216L, 301966334286174L, 360005792091689L, 1004007447901968L, 1004390198560922L, 757386887750566L, 761922374138663L, 766255997063848L, CommonIds.frameEnd}, {1214574186815711L, 1014673129350662L, CommonIds.frameBase, 1020600589590762L, 1021413324671988L, 301966334286174L, 337467688065261L, 1022224971459580L, 1022297935259526L, 770271792409129L, 774721379451306L, 716241073349256L, CommonIds.frameEnd}, {1199824525916400L, 887184050589717L, CommonIds.frameBase, 894438655724281L, 895403309438595L, 196318725045082L, 360005792091689L, 896368563670731L, 896476522908373L, 707565237564294L, 711568148007687L, 716241073349256L, CommonIds.frameEnd}, {1215388694270711L, 1022373624084206L, CommonIds.frameBase, 1030345488757202L, 1032188476844252L, 228951887483611L, 337467688065261L, 1034031736581860L, 1034345750460014L, 720875343985161L, 725239031681418L, 729838942578955L, CommonIds.frameEnd}, {1190057357310023L, 789903124003742L, CommonIds.frameBase, 804012496942722L, 806625023301004L, 196318725045082L, 360005792091689L, 809242621259668L, 809901890330398L, 734387313868940L, 738909915355149L, 743681624944526L, CommonIds.frameEnd}, {1203135162983862L, 919599674326031L, CommonIds.frameBase, 925166357313267L, 926804235974013L, 228951887483611L, 337467688065261L, 928439587166021L, 928550099895887L, 743681624944526L, 748303010678543L, 752851401362469L, CommonIds.frameEnd}, {1222228425948071L, 1079172303103038L, CommonIds.frameBase, 1086426908237602L, 1087084544650796L, 262886425936349L, 360005792091689L, 1087739513233460L, 1087883867963326L, 757386887750566L, 761922374138663L, 766255997063848L, CommonIds.frameEnd}, {1193831953087557L, 834395070314336L, CommonIds.frameBase, 847782888747588L, 849985956159566L, 262886425936349L, 360005792091689L, 852190166159830L, 852568460972128L, 770271792409129L, 774721379451306L, 716241073349256L, CommonIds.frameEnd}, {1213659692513973L, 1004770690533104L, CommonIds.frameBase, 1012386072920532L, 1013351790094302L, 301966334286174L, 337467688065261L, 1014320661984614L, 1014496237939696L, 716241073349256L, 720875343985161L, 725239031681418L, CommonIds.frameEnd}, {1229121993382778L, 1149408100990667L, CommonIds.frameBase, 1160510996822447L, 1163124418705977L, 301966334286174L, 360005792091689L, 1165743505218817L, 1166432499420683L, 711568148007687L, 716241073349256L, 720875343985161L, CommonIds.frameEnd}, {1221003616018004L, 1068360273483569L, CommonIds.frameBase, 1076095914955285L, 1077320247406495L, 196318725045082L, 337467688065261L, 1078544265957607L, 1078861050781425L, 725239031681418L, 729838942578955L, 734387313868940L, CommonIds.frameEnd}, {1224008461828511L, 1100586382515526L, CommonIds.frameBase, 1113733682780202L, 1115628864070452L, 228951887483611L, 360005792091689L, 1117523242595132L, 1118040593583814L, 738909915355149L, 743681624944526L, 716241073349256L, CommonIds.frameEnd}, {1204768926119144L, 928653868225309L, CommonIds.frameBase, 935307177938433L, 936429752915339L, 196318725045082L, 337467688065261L, 937552683379667L, 937933330719709L, 752851401362469L, 711568148007687L, 729838942578955L, CommonIds.frameEnd}, {1231737764103738L, 1167056031411211L, CommonIds.frameBase, 1172627009365743L, 1174261747517305L, 228951887483611L, 337467688065261L, 1175901488273985L, 1176316390959947L, 729838942578955L, 734387313868940L, 743681624944526L, CommonIds.frameEnd}, {1233373641314574L, 1176734107401143L, CommonIds.frameBase, 1184469748872859L, 1186209593680165L, 262886425936349L, 360005792091689L, 1187946932762861L, 1188327542346743L, 720875343985161L, 716241073349256L, 738909915355149L, CommonIds.frameEnd}, {1201806869610918L, 907070011629087L, CommonIds.frameBase, 916729798449411L, 918054784159629L, 262886425936349L, 337467688065261L, 919381423156565L, 919491833549919L, 743681624944526L, 716241073349256L, 725239031681418L, CommonIds.frameEnd}, {1196036250440345L, 852953912257420L, CommonIds.frameBase, 868386135123568L, 871259721932410L, 301966334286174L, 360005792091689L, 874130488177922L, 874237241818508L, 729838942578955L, 748303010678543L, 711568148007687L, CommonIds.frameEnd}, {1207476693756086L, 959139502004495L, CommonIds.frameBase, 966514366223347L, 969131894411901L, 301966334286174L, 337467688065261L, 971746155050053L, 972196281197391L, 752851401362469L, 757386887750566L, 770271792409129L, CommonIds.frameEnd}};
   /**
    * Drawn in this order in state 6 and then freed together; its length must match splashColors,
    * which is indexed with the same splashIndex.
    */
   private static final long[] splashIds = new long[]{144116461814988L, 149802999438413L, 175083177866190L};
   /**
    * Passed to drawSplash together with the splash image of the same index.
    */
   private static final int[] splashColors = new int[]{16777215, 3505618, 0};
   /**
    * Rows differ in length, from five up to eighteen ids, so code walking them must use each row's
    * own length. Not read in this class.
    */
   public static final long[][] levelTables = new long[][]{{1439773375097428L, 1601844986661955L, 1618794564473819L, 1635560808692913L, 1652641737832332L}, {1465055690426975L, 1669345422276684L, 1686405688625786L, 1703293071653373L, 1720387399470243L}, {1452546420978548L, 1737655097064343L, 1759652467005194L, 1780996024777713L, 1802157926914776L}, {1478657572498846L, 1491402873784819L, 1504670506209689L, 1517538031715000L, 2121646804677676L, 2138492770723749L, 2057695265277659L, 2072606739009229L, 2089740890349860L, 2105743783309919L, 2261232886143143L, 2277474802241760L, 2293697951490417L, 2313558586330703L, 2397257375464850L, 2413564068448597L, 2429953524686459L, 2444560650003578L}, {1545030359895908L, 2459331306577052L, 2473581205325107L, 2488354984683983L, 2504929913149093L}, {1491402873784819L, 1530371197481943L, 2333844036407977L, 2347809506219322L, 2363516462871059L, 2381234591931649L, 2227285981696046L, 2245291166426313L, 2174366295434126L, 2209954896574519L}, {1491402873784819L, 1530371197481943L, 2333844036407977L, 2347809506219322L, 2363516462871059L, 2381234591931649L, 2157612849521907L, 2174366295434126L, 2190513903923611L, 2209954896574519L}, {1558442348972330L, 1573071507955994L, 1586906547629947L, 1821188166915682L, 1841659026208923L, 1859130622584423L, 1882184300415509L, 1902679706936837L, 1922029080927915L, 1943234031091878L, 1962673664554453L, 1980829256727731L, 2001264629892668L, 2019275116092522L, 2037499280556978L}};
   /**
    * Read as pairs of an id and a second value, so its six entries give the 3 that
    * SoundPlayer.init receives; the whole array goes to SoundPlayer.load in state 5, after the
    * sceneIds batch holding these ids has loaded.
    */
   public long[] soundIds = new long[]{2523004406645998L, 1L, 2550741045680346L, 0L, 2554104364132869L, 0L};
   /**
    * These four are built in state 2 of update and set to null by cleanup.
    */
   public Transform transform;
   public CameraRig camera;
   public SceneView view;
   public SceneBuilder sceneBuilder;


   /**
    * Quits through the static host, so a GameScene must have been constructed first.
    */
   public final void exit() {
      host.quitApp();
   }

   /**
    * Only moves pauseState from 0 to 1 and pauses sound; while a pause is already pending or being
    * handled, repeated calls change nothing. States 8 and 9 of update pick up the 1.
    */
   public final void requestPause() {
      if(pauseState == 0) {
         pauseState = 1;
         SceneRenderer.soundPlayer.pause();
      }

   }

   /**
    * Sets state 1 and clears the busy flag and key state before teardown, so the next update runs
    * the state 1 branch. Each object is released and then unlinked from its static SceneRenderer
    * field, the resource actions installed in state 2 are cleared last, and super.cleanup runs
    * whether or not anything was built.
    */
   public final void cleanup() {
      state = 1;
      setBusy(false);
      clearKey();
      if(initialized) {
         SceneRenderer.sceneRenderer.release();
         SceneRenderer.sceneRenderer = null;
         SceneRenderer.memoryGame = null;
         SceneRenderer.enemyState.release();
         SceneRenderer.enemyState = null;
         SceneRenderer.trackBuilder = null;
         SceneRenderer.actorLayer.release();
         SceneRenderer.actorLayer = null;
         SceneRenderer.gameState.release();
         SceneRenderer.gameState = null;
         // Frees the scratch set up by Car.initScratch in state 2.
         Car.clearScratch();
         SceneRenderer.world = null;
         SceneRenderer.renderer.dispose();
         SceneRenderer.renderer = null;
         this.camera.release();
         this.sceneBuilder.release();
         this.transform = null;
         this.camera = null;
         this.view = null;
         this.sceneBuilder = null;
         // Undoes the two setAction calls of state 2, slot 1 before slot 0.
         resources.clearAction(1);
         resources.clearAction(0);
         initialized = false;
      }

      super.cleanup();
   }

   /**
    * One gameplay step for state 9. A press of key bit 512 while not busy pauses and switches to
    * state 10, and the rest of the step still runs in the same call.
    */
   private void updateScene() {
      if((keyState & 512) == 512 && !isBusy()) {
         this.requestPause();
         state = 10;
         SceneRenderer.sceneRenderer.dispatchCommand(10);
      }

      SceneRenderer.gameState.refresh();
      this.sceneBuilder.update();
      // The crop x follows the camera's yaw index, so the window into the repeating background
      // shifts as the yaw changes; this 176 by 208 window replaces the 256 by 128 crop set in
      // loadBackground.
      background.setCrop(this.camera.getYawIndex(), 0, 176, 208);
      SceneRenderer.actorLayer.scaleActors();
      SceneRenderer.memoryGame.update();
   }

   /**
    * Advances the state machine once per call. Cases that break assign nextState, which is stored
    * at the end; cases that return either leave state unchanged or set it themselves. Before the
    * switch, alphaLevel is refreshed and, once a sound player exists, a pending resume (pauseState
    * 3) is cleared to 0 and resumes sound only when options[1] is 1.
    */
   public final void update() {
      SceneRenderer.alphaLevel = getAlpha();
      if(SceneRenderer.soundPlayer != null) {
         if(pauseState == 3) {
            pauseState = 0;
            if(SceneRenderer.options[1] == 1) {
               SceneRenderer.soundPlayer.resumeAll();
            }
         }

         // Ticked on every call once a player exists, paused or not.
         SceneRenderer.soundPlayer.tick();
      }

      int nextState;
      switch(state) {
      // State 0 only hands over to the setup of state 2 on the next call.
      case 0:
         nextState = 2;
         break;
      // Reached from cleanup, the start prompt's answer 0 or state 12; it saves and requests a
      // redraw on each call and never moves on by itself.
      case 1:
         SceneRenderer.soundPlayer.resumeAll();
         SceneRenderer.memoryGame.saveAll();
         pendingRedraw = true;
         return;
      // Builds every scene object in one call: the view gets its aspect ratio before the camera is
      // initialised with it, sceneBuilder.build fills the view before the camera is added, and the
      // renderer and world exist before the game objects and sceneRenderer, which receives this
      // scene. Busy is set so state 15 waits until it is cleared.
      case 2:
         MeshIndexLoader meshLoader = new MeshIndexLoader();
         Action action = new Action(false);
         resources.setAction(0, meshLoader);
         resources.setAction(1, action);
         resources.setStreaming(true, 595104);
         this.sceneBuilder = new SceneBuilder();
         this.view = new SceneView();
         this.camera = new CameraRig();
         this.transform = new Transform();
         this.sceneBuilder.init();
         // Float division keeps the ratio fractional: a 176 by 208 screen gives about 0.846, where
         // integer division would give 0.
         this.view.init((float)screenWidth / (float)screenHeight, 60.0F);
         this.camera.init(this.view);
         this.sceneBuilder.build(this.view);
         this.view.add(this.camera);
         SceneRenderer.renderer = new Renderer();
         SceneRenderer.renderer.init(screenWidth, screenHeight);
         SceneRenderer.world = new HudState();
         Car.initScratch();
         SceneRenderer.gameState = new GameState();
         SceneRenderer.gameState.setup(32, 16);
         SceneRenderer.actorLayer = new ActorLayer();
         SceneRenderer.actorLayer.init(10, 32);
         SceneRenderer.trackBuilder = new TrackBuilder();
         SceneRenderer.enemyState = new EnemyState();
         SceneRenderer.enemyState.init();
         SceneRenderer.memoryGame = new MemoryGame();
         SceneRenderer.memoryGame.initialize();
         SceneRenderer.sceneRenderer = new SceneRenderer();
         SceneRenderer.sceneRenderer.init(this, 3, SceneRenderer.initData);
         SceneRenderer.soundPlayer = new SoundPlayer();
         // Half the soundIds length, one per id pair.
         SceneRenderer.soundPlayer.init(resources, this.soundIds.length / 2);
         initialized = true;
         // State 4 is drawn by render as the start prompt.
         nextState = 4;
         setBusy(true);
         break;
      // Waits for the sceneIds batch; once resources report 2, images and sounds are taken from it
      // and render starts the splash sequence of state 6.
      case 5:
         if(resources.state == 2) {
            SceneRenderer.sceneRenderer.loadImages();
            SceneRenderer.soundPlayer.load(this.soundIds);
            SceneCache.gcAndPause();
            nextState = 6;
            break;
         }

         return;
      // Title screen: any key bit in mask 272 (256 or 16) drops the footer image, starts the menu
      // batch and waits for it in state 14.
      case 7:
         if((keyState & 272) != 0) {
            resources.removeEntry(58827341319780L);
            state = 14;
            resources.begin(menuIds);
            redrawRequested = true;
            return;
         }

         return;
      // Menu. A pending pause (1) becomes 2 and switches to state 11. Looping music on channel 0
      // starts when options[1] is nonzero, nothing is paused and it is not already playing. With
      // no break, this branch continues into the updateState call shared with states 10 and 11.
      case 8:
         if(pauseState == 1) {
            pauseState = 2;
            state = 11;
            SceneRenderer.sceneRenderer.dispatchCommand(11);
         }

         if(SceneRenderer.options[1] != 0 && pauseState == 0 && !SceneRenderer.soundPlayer.isPlaying(0)) {
            SceneRenderer.soundPlayer.play(0, 50, 9999);
         }
      case 10:
      case 11:
         SceneRenderer.sceneRenderer.updateState(keyState);
         return;
      // Gameplay. A pending pause moves to state 10, as state 8 moves to 11.
      case 9:
         if(pauseState == 1) {
            state = 10;
            pauseState = 2;
            SceneRenderer.sceneRenderer.dispatchCommand(10);
         }

         // Halves the alpha read at the top of update, in this state only.
         SceneRenderer.alphaLevel /= 2.0F;
         // The scene steps twice per update; the second step is skipped when the first changed
         // state, as the pause key does by moving to 10.
         this.updateScene();
         if(state == 9) {
            this.updateScene();
            return;
         }

         return;
      // Waits for key bit 256, then goes to state 1.
      case 12:
         if((keyState & 256) == 256) {
            nextState = 1;
            break;
         }

         return;
      // Loading before play: when resources report 2, appearances are applied and the memory game
      // is entered before state 9; while they report 6 with skipIntro set, one segment is built
      // per call.
      case 13:
         if(resources.state == 2) {
            nextState = 9;
            SceneRenderer.trackBuilder.applyAppearances();
            SceneRenderer.memoryGame.enter();
            break;
         }

         if(resources.state == 6 && skipIntro) {
            SceneRenderer.trackBuilder.buildSegments(1);
            return;
         }

         return;
      // Waits for the menu batch started in state 7.
      case 14:
         if(resources.state == 2) {
            nextState = 8;
            break;
         }

         return;
      // Waits for the busy flag set in state 2 to clear, then loads texts and starts the sceneIds
      // batch awaited in state 5.
      case 15:
         if(!isBusy()) {
            SceneRenderer.sceneRenderer.loadTexts(345);
            nextState = 5;
            resources.begin(sceneIds);
            redrawRequested = true;
            break;
         }

         return;
      default:
         return;
      }

      state = nextState;
   }

   /**
    * Draws the current state. States 3 and 4 also take prompt answers here, so those state changes
    * happen while drawing, not in update.
    */
   public final void render(Graphics graphics) {
      switch(state) {
      case 3:
         // A negative result means no choice yet; a choice sets both option slots, with options[1]
         // later gating the music, and moves to state 15.
         int choice = SceneRenderer.sceneRenderer.drawSoundPrompt(graphics, keyState);
         if(choice >= 0) {
            SceneRenderer.options[0] = choice;
            SceneRenderer.options[1] = choice;
            state = 15;
         }
         break;
      case 4:
         // Answer 0 goes straight to state 1, answer 1 opens the sound prompt in state 3, and any
         // other result keeps the prompt up.
         switch(SceneRenderer.sceneRenderer.drawStartPrompt(graphics, 23, keyState)) {
         case 0:
            state = 1;
            return;
         case 1:
            state = 3;
            redrawRequested = true;
            return;
         default:
            return;
         }
      case 5:
      case 13:
      case 14:
         // The loading states share the first sceneIds image and the resources progress value.
         Image loadingImage = resources.getImage(20648179427L);
         SceneRenderer.sceneRenderer.drawLoading(graphics, loadingImage, resources.getProgress());
         return;
      case 6:
         // show the splash images one after another, then free them
         Image splashImage = resources.getImage(splashIds[this.splashIndex]);
         // The && short-circuits, so splashIndex only moves when drawSplash returns true; after
         // the third image the ids are freed, the title state 7 is entered and the index is set to
         // 25.
         if(SceneRenderer.sceneRenderer.drawSplash(graphics, splashImage, splashColors[this.splashIndex], 25) && ++this.splashIndex == splashIds.length) {
            resources.removeObjects(splashIds);
            redrawRequested = true;
            state = 7;
            this.splashIndex = 25;
            return;
         }
         break;
      case 7:
         Image titleImage = resources.getImage(20648179427L);
         Image footerImage = resources.getImage(58827341319780L);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         // The title is centred above the footer: on a 176 by 208 screen a 40 pixel footer gives
         // footerTop 168, and a 100 by 60 title lands at x (176-100)>>1 = 38, y (168-60)>>1 = 54.
         int footerTop = screenHeight - footerImage.getHeight();
         graphics.drawImage(titleImage, (screenWidth - titleImage.getWidth()) >> 1, (footerTop - titleImage.getHeight()) >> 1, 0);
         graphics.drawImage(footerImage, 0, footerTop, 0);
         SceneRenderer menu = SceneRenderer.sceneRenderer;
         // Drawn with whichever renderer activeRenderer selects, using text 8 at the width and
         // line position taken from the current sceneRenderer.
         SceneRenderer.renderers[SceneRenderer.activeRenderer].drawStringCentered(graphics, menu.getTitleWidth(), menu.getTitleLineY(), SceneRenderer.texts[8].text);
         return;
      case 8:
      case 10:
      case 11:
         SceneRenderer.sceneRenderer.drawMenuScreen(graphics);
         return;
      // Gameplay draws the 3D world first, then the HUD over it.
      case 9:
         SceneRenderer.renderer.draw(graphics, SceneRenderer.world);
         SceneRenderer.sceneRenderer.drawHud(graphics);
         return;
      case 12:
         SceneRenderer.sceneRenderer.drawRows(graphics);
         return;
      default:
         return;
      }

   }

   /**
    * Builds a new Background from texture 0 of the given appearance and attaches it to
    * SceneRenderer.world, so it needs the world created in state 2. Without an image only the
    * colour is set. With one, the image repeats horizontally and uses the border colour
    * vertically, cropped 256 by 128 from the current crop origin; updateScene replaces that crop
    * on each gameplay step.
    */
   public static void loadBackground(long modelId) {
      background = new Background();
      Image2D image = resources.getAppearance(modelId).getTexture(0).getImage();
      if(image != null) {
         background.setImage(image);
         background.setColor(4014617);
         background.setImageMode(Background.REPEAT, Background.BORDER);
         background.setCrop(background.getCropX(), background.getCropY(), 256, 128);
      } else {
         background.setColor(4014617);
      }

      SceneRenderer.world.setBackground(background);
   }

   /**
    * Stores the MIDlet in the static host and registers this object as SceneRenderer.scene; a
    * later instance replaces both.
    */
   public GameScene(ToCARD3_2 midlet) {
      host = midlet;
      SceneRenderer.scene = this;
   }
}
