package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

public final class MemoryGame extends BaseController {
    private static final int[][] groupSizes = {{1}, {0}, {2},
            unpackArray(36,
            ""),
            {8},
            unpackArray(74,
            ""),
            unpackArray(74,
            ""),
            unpackArray(70,
            "")};

    private static final int[][] valueTable = {};

    public static final int[] rankPoints;

    public static final int[][] stageLimits;

    public static final int[][] roundTable = {unpackArray(3,
            ""),
            unpackArray(88,
            ""),
            unpackArray(51,
            ""),
            unpackArray(30,
            ""),
            unpackArray(61,
            ""),
            unpackArray(77,
            ""),
            unpackArray(16,
            ""),
            unpackArray(41,
            "")};

    public static final int[] tileScores;

    static {
        stageLimits = new int[][]{unpackArray(126,
                ""),
                unpackArray(114,
                ""),
                {}, {},
                {}, {},
                {}};
        tileScores = unpackArray(105,
                "");
        rankPoints = unpackArray(96,
                "");
        int[][] spareTable = {{0},
                unpackArray(13,
                ""),
                {3},
                unpackArray(0,
                ""),
                {6}};
    }

    private boolean cleanedUp;
    private Vec3 targetPos;
    private int[] appearanceIds;
    private int[] baseIds;
    private Vec3 tmpDir;
    private long[] savedTrack;
    private Vec3 upVector;
    private int[] ranks;
    private Vec3 rightVector;
    private int[] shapeIds;
    private int startIndex;
    private int nearestIndex;
    private int restartDelay;
    private Driver playerDriver;
    private float blendFactor;
    private boolean timeoutFired;
    private Vec3 cameraPoint;
    private float[] cameraMatrix;

    public long[] lapTimes;
    public int currentLevel;
    public int currentSetId;
    public int attemptCount;
    public long[] startTimes;
    public int[] scores;
    public int[][] bestScores;
    public int levelIndex;
    public int[] savedOrder;
    public int mode;
    public int randomSlot;
    public int currentSymbol;
    public int roundIndex;
    public int[] hitCounts;
    public int flagBits;
    public int rankOfPlayer;
    public int focusIndex;
    public int progressMeter;
    public Agent[] agents;
    public int currentStage;
    public CarRecord[] carRecords;
    public long[][] rankTable;
    public long[] finishTimes;

    @Override
    public final int update() {
        switch (Game.phase) {
            case 0:
                Game.elapsedMillis = Game.accumulatedTime - System.currentTimeMillis();
                if (Game.elapsedMillis >= 1L) {
                    Vec3 start = new Vec3(Game.track.lanePoints[1][startIndex - (nearestIndex + 2)]);
                    Vec3 end = new Vec3(Game.track.lanePoints[1][startIndex - (nearestIndex + 1)]);
                    start.y += 100.0F;
                    end.y += 60.0F;
                    int lapIndex = 0;
                    if (nearestIndex > 1) {
                        lapIndex = nearestIndex - 1;
                    }
                    cameraPoint = TrackBuilder.interpolate(start, end, Game.cars.get(carRecords[7].carIndex).position, Game.track.lanePoints[1][startIndex - lapIndex], blendFactor);
                    if (blendFactor < 1.0F) {
                        blendFactor = 1.0F - Game.elapsedMillis / 9000.0F;
                        Vec3 pos = cameraPoint;
                        // Camera matrix looking from the interpolated point towards the player car
                        targetPos.set(Game.cars.get(carRecords[7].carIndex).position.x, Game.cars.get(carRecords[7].carIndex).position.y, Game.cars.get(carRecords[7].carIndex).position.z);
                        tmpDir.set(targetPos.x - pos.x, targetPos.y - pos.y, targetPos.z - pos.z);
                        tmpDir.normalize();
                        cameraMatrix[2] = tmpDir.x;
                        cameraMatrix[6] = tmpDir.y;
                        cameraMatrix[10] = tmpDir.z;
                        upVector.set(0.0F, 1.0F, 0.0F);
                        cameraMatrix[1] = upVector.x;
                        cameraMatrix[5] = upVector.y;
                        cameraMatrix[9] = upVector.z;
                        rightVector.cross(tmpDir, upVector);
                        cameraMatrix[0] = rightVector.x;
                        cameraMatrix[4] = rightVector.y;
                        cameraMatrix[8] = rightVector.z;
                        cameraMatrix[3] = pos.x;
                        cameraMatrix[7] = pos.y;
                        cameraMatrix[11] = pos.z;
                        cameraMatrix[12] = 0.0F;
                        cameraMatrix[13] = 0.0F;
                        cameraMatrix[14] = 0.0F;
                        cameraMatrix[15] = 1.0F;
                        Game.view.cameraTransform.set(cameraMatrix);
                        return 0;
                    }
                    return 0;
                } else {
                    Game.dropTime = System.currentTimeMillis();
                    Game.phase = 1;
                    Game.accumulatedTime = System.currentTimeMillis() + 1000;
                    Game.elapsedMillis = 1000;
                    Game.view.chaseCamera.follow(Game.cars.get(carRecords[7].carIndex));
                    return 0;
                }
            case 1:
                if (Game.elapsedMillis > 0L) {
                    Game.elapsedMillis = Game.accumulatedTime - System.currentTimeMillis();
                }
                Game.animationTime = System.currentTimeMillis() - Game.dropTime;
                lapTimes[7] = 0L;
                if (hitCounts[7] > 0) {
                    int lapCount = ((PlayerController) agents[7]).car.waypointIndex;
                    focusIndex = 0;
                    for (int k = 0; k < 7; k++) {
                        if (hitCounts[k] <= hitCounts[7]) {
                            if (hitCounts[k] != hitCounts[7]) {
                                continue;
                            }
                            int otherLap = ((Driver) agents[k]).car.waypointIndex;
                            if (otherLap <= lapCount) {
                                if (otherLap != lapCount) {
                                    continue;
                                }
                                int wrapped = lapCount + 2;
                                if (wrapped >= Game.track.waypoints.length) {
                                    wrapped = 0;
                                }
                                Vec3 mid = new Vec3();
                                Vec3.differenceInto(mid, Game.track.waypoints[wrapped + 1], Game.track.waypoints[wrapped]);
                                mid.scale(0.5F);
                                Vec3.sumInto(mid, mid, Game.track.waypoints[wrapped]);
                                Vec3 probe = mid;
                                float dist = Vec3.distance(Game.cars.get(7).position, probe);
                                if (!(Vec3.distance(Game.cars.get(k).position, probe) < dist)) {
                                    continue;
                                }
                            }
                        }
                        focusIndex++;
                    }
                }
                if (progressMeter >= 1600) {
                    finishTimes[7] = Game.animationTime;
                    progressMeter = 1600;
                    Game.phase = 2;
                    return 0;
                }
                return 0;
            case 2:
                if (progressMeter > 1600) {
                    progressMeter = 1600;
                }
                Game.animationTime = System.currentTimeMillis() - Game.dropTime;
                if (Game.animationTime > finishTimes[7] + 5000 && !timeoutFired) {
                    timeoutFired = true;
                }
                if (!timeoutFired || GameConfig.isBusy()) {
                    return 0;
                }
                timeoutFired = false;
                carRecords[7].detach(playerDriver);
                carRecords[7].attach(agents[7]);
                int i;
                if (progressMeter != 1600) {
                    // Estimate finish times of cars that have not finished yet
                    for (i = 0; i < 7; i++) {
                        if (finishTimes[i] == 0L) {
                            long lapTime = (long) (((float) (Game.animationTime - startTimes[i]) / Game.cars.get(i).waypointIndex) * Game.track.waypoints.length - lapTimes[7]);
                            finishTimes[i] = finishTimes[7] + lapTime;
                        }
                    }
                    for (i = 0; i < 7; i++) {
                        for (int k = 0; k < 7; k++) {
                            if (i != k && finishTimes[i] == finishTimes[k]) {
                                finishTimes[i] += 1L;
                            }
                        }
                    }
                    for (i = 0; i < 8; i++) {
                        ranks[i] = 0;
                        for (int k = 0; k < 8; k++) {
                            if (i != k) {
                                int[] is;
                                int idx;
                                if (finishTimes[k] >= finishTimes[i]) {
                                    if (finishTimes[k] != finishTimes[i]) {
                                        continue;
                                    }
                                    is = ranks;
                                    idx = k;
                                } else {
                                    idx = i;
                                    is = ranks;
                                }
                                is[idx]++;
                            }
                        }
                    }
                    updateRanks();
                    if (mode == 1) {
                        for (i = 0; i < 8; i++) {
                            rankTable[i][1] = rankPoints[i];
                            scores[i] += rankPoints[ranks[i]];
                        }
                    }
                    rankOfPlayer = ranks[7];
                    if (rankOfPlayer < 3) {
                        setFlag(currentSetId);
                    }
                    int step;
                    Game game;
                    switch (mode) {
                        case 0:
                            step = 55;
                            Game.phase = 0;
                            game = Game.instance;
                            break;
                        case 1:
                            Game.phase = 0;
                            Game.instance.showScreen(79);
                            release();
                            GameConfig.nextState = 14;
                            return 0;
                        case 2:
                            step = 91;
                            Game.phase = 0;
                            game = Game.instance;
                            break;
                        default:
                            return 0;
                    }
                    game.showScreen(step);
                    Game.instance.applyScreen();
                    return 0;
                } else {
                    Game.phase = 0;
                    Game.instance.showScreen(100);
                    Game.instance.applyScreen();
                    return 0;
                }
            default:
                return 0;
        }
    }


    @Override
    public final int initialize() {
        int i = 0;
        cameraPoint = new Vec3();
        bestScores = new int[7][4];
        rankTable = new long[8][2];
        scores = new int[8];
        savedOrder = new int[8];
        new Vec3();
        carRecords = new CarRecord[8];
        agents = new Agent[8];
        shapeIds = new int[8];
        appearanceIds = new int[8];
        finishTimes = new long[8];
        baseIds = new int[8];
        ranks = new int[8];
        targetPos = new Vec3();
        tmpDir = new Vec3();
        rightVector = new Vec3();
        upVector = new Vec3();
        cameraMatrix = new float[16];
        timeoutFired = false;
        for (; i < 8; i++) {
            carRecords[i] = new CarRecord();
            carRecords[i].init(Game.world, null, i);
            Game.cars.add(carRecords[i]);
            Driver driver;
            if (i == 7) {
                agents[i] = new PlayerController();
                ((PlayerController) agents[i]).setCar(Game.cars.get(carRecords[i].carIndex));
                playerDriver = new Driver();
                driver = playerDriver;
            } else {
                agents[i] = new Driver();
                driver = (Driver) agents[i];
            }
            driver.setCar(Game.cars.get(carRecords[i].carIndex));
            carRecords[i].attach(agents[i]);
            HudController hud = new HudController();
            hud.carRecord = carRecords[i];
            carRecords[i].setHud(hud);
            Game.raceManager.register(carRecords[i]);
        }
        hitCounts = new int[8];
        lapTimes = new long[8];
        startTimes = new long[8];
        Game.barrierIndices = new int[6];
        int stage;
        try {
            // Best scores: 7 x 4 ints, then stage and attempt
            byte[] bs = Storage.readRecord(Game.assetNames[0]);
            if (bs != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(bs);
                DataInputStream stream1 = new DataInputStream(stream);
                DataInputStream input = stream1;
                for (int i2 = 0; i2 < 7; i2++) {
                    for (int i3 = 0; i3 < 4; i3++) {
                        bestScores[i2][i3] = input.readInt();
                    }
                }
                currentStage = input.readInt();
                attemptCount = input.readInt();
                input.close();
                Storage.gcAndPause();
            } else {
                resetAll();
            }
            stage = 0;
        } catch (IOException e1) {
            stage = -1;
        }
        if (stage == 0) {

            int sub;
            try {
                // Order and scores of the 8 cars, then level and round
                byte[] bs = Storage.readRecord(Game.assetNames[1]);
                if (bs != null) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(bs);
                    DataInputStream stream1 = new DataInputStream(stream);
                    DataInputStream input = stream1;
                    for (int i3 = 0; i3 < 8; i3++) {
                        savedOrder[i3] = input.readInt();
                        scores[i3] = input.readInt();
                    }
                    levelIndex = input.readInt();
                    roundIndex = input.readInt();
                    input.close();
                    Storage.gcAndPause();
                } else {
                    resetProgress();
                }
                sub = 0;
            } catch (IOException e1) {
                sub = -1;
            }
            if (sub == 0) {
                int flags;
                try {
                    byte[] bs = Storage.readRecord(Game.assetNames[2]);
                    if (bs != null) {
                        ByteArrayInputStream stream = new ByteArrayInputStream(bs);
                        DataInputStream stream1 = new DataInputStream(stream);
                        DataInputStream input = stream1;
                        flagBits = input.readInt();
                        input.close();
                        Storage.gcAndPause();
                    } else {
                        Storage.deleteRecord(Game.assetNames[2]);
                        flagBits = 0;
                        setFlag(7);
                        setFlag(9);
                        setFlag(14);
                    }
                    flags = 0;
                } catch (IOException e1) {
                    flags = -1;
                }
                if (flags == 0) {
                    int res;
                    try {
                        byte[] bs = Storage.readRecord(Game.assetNames[3]);
                        if (bs == null) {
                            Game.barrierIndices[0] = 0;
                            Game.barrierIndices[1] = 0;
                            Game.barrierIndices[3] = 1;
                            Game.barrierIndices[2] = 1;
                            Game.barrierIndices[5] = 2;
                        } else {
                            ByteArrayInputStream stream = new ByteArrayInputStream(bs);
                            DataInputStream stream1 = new DataInputStream(stream);
                            DataInputStream input = stream1;
                            for (int i5 = 0; i5 < 6; i5++) {
                                Game.barrierIndices[i5] = input.readInt();
                            }
                            input.close();
                            Storage.gcAndPause();
                        }
                        res = 0;
                    } catch (IOException e1) {
                        res = -1;
                    }
                    if (res != 0) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }


    public final void startRound() {
        Vec3 left = new Vec3(Game.track.sideAxis);
        Vec3 offset = new Vec3(Game.track.forwardAxis);
        float lift;
        if (currentSetId != 22) {
            left.scale(15.0F);
            lift = -80.0F;
        } else {
            lift = -50.0F;
            left.scale(22.0F);
        }
        int i = 0;
        offset.scale(lift);
        Vec3 step = new Vec3();
        while (i < 8) {
            int sideFlag;
            int shapeBits;
            if (i == 7) {
                sideFlag = 1;
                shapeBits = shapeIds[i] | appearanceIds[i];
            } else {
                sideFlag = 0;
                shapeBits = shapeIds[i] | appearanceIds[i];
            }
            Group group = buildShape(shapeBits, sideFlag);
            carRecords[i].setModel(group);
            // Grid position: alternating sides, staggered along the track
            step.copyFrom(offset);
            step.scale(i);
            if (i % 2 == 0) {
                step.subtract(left);
            } else {
                step.add(left);
            }
            Game.cars.get(carRecords[i].carIndex).place(Game.track.startPosition.x + step.x, Game.track.startPosition.y + step.y, Game.track.startPosition.z + step.z, Game.track.startOrientation);
            Game.cars.get(carRecords[i].carIndex).setShape(shapeIds[i]);
            if (i >= 7) {
                ((PlayerController) agents[7]).reset();
                playerDriver.reset();
                carRecords[7].detach(playerDriver);
                carRecords[7].detach(agents[7]);
                carRecords[7].attach(agents[7]);
            } else {
                ((Driver) agents[i]).reset();
                float frontDist = ((Driver) agents[i]).frontDistance;
                Driver.configureForTrack(currentSetId);
            }
            Game.cars.get(carRecords[i].carIndex).resetState();
            i++;
        }
        for (int k = 0; k < 8; k++) {
            hitCounts[k] = 0;
            lapTimes[k] = 0L;
            startTimes[k] = 0L;
        }
        float bestDist = Float.MAX_VALUE;
        progressMeter = 0;
        startIndex = Game.track.lanePoints[0].length - 1;
        Vec3 diff = new Vec3();
        for (int k = 1; k < 50; k++) {
            diff.setDifference(Game.track.lanePoints[0][Game.track.lanePoints[0].length - k], Game.cars.get(7).position);
            float d2 = diff.length();
            if (d2 < bestDist) {
                nearestIndex = k;
                bestDist = d2;
            }
        }
        Game.view.chaseCamera.setTransform(Game.view.cameraTransform);
        float boundsX = Game.cars.get(7).bounds[18];
        Game.view.chaseCamera.setDistance(boundsX + 40.0F, Game.cars.get(7).bounds[20] + 7.0F, boundsX + 40.0F);
        Game.view.chaseCamera.setOffset(0.0F, Game.cars.get(7).bounds[20] + (7.0F - (boundsX + 40.0F) / 12.75F), 0.0F);
        focusIndex = 7;
        Game.phase = 0;
        this.restartDelay = 5000;
        Game.accumulatedTime = System.currentTimeMillis() + restartDelay;
        Game.startTime = Long.MAX_VALUE;
        Game.animationTime = 0L;
    }


    private void saveScores() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(72);
        DataOutputStream output = new DataOutputStream(stream);
        for (int i = 0; i < 8; i++) {
            output.writeInt(baseIds[i]);
            output.writeInt(scores[i]);
        }
        output.writeInt(levelIndex);
        output.writeInt(roundIndex);
        byte[] bs = stream.toByteArray();
        output.close();
        GameConfig.resources.saveRecord(Game.assetNames[1], bs);
    }


    private void updateRanks() {
        for (int i = 0; i < 8; i++) {
            rankTable[ranks[i]][0] = baseIds[i];
            rankTable[ranks[i]][1] = finishTimes[i];
        }
    }

    public final void restoreState() {
        currentLevel = levelIndex;
        int i = 0;
        currentSetId = roundTable[levelIndex][roundIndex];
        while (i < 8) {
            baseIds[i] = savedOrder[i];
            rankTable[i][0] = savedOrder[i];
            i++;
        }
        computeRanks();
    }

    public final void setLevel(int level) {
        currentLevel = level;
        if (levelIndex <= 0 && roundIndex <= 0) {
            resetTiles(level);
            currentSetId = roundTable[currentLevel][0];
            for (int i1 = 0; i1 < 8; i1++) {
                savedOrder[i1] = baseIds[i1];
                rankTable[i1][0] = baseIds[i1];
                rankTable[i1][1] = 0L;
                scores[i1] = 0;
            }
        } else {
            restoreState();
        }
    }


    public final void clearFlags() {
        flagBits = -1;
    }


    @Override
    public final void enter() {
        cleanedUp = false;
        savedTrack = GameConfig.resources.loadedIds;
        Game.track.init(Game.track.load());
        ((Group) Game.world).addChild(Game.track.getRoot());
        Renderer.setBackground(Renderer.trackResources[currentSetId][5]);
        ((Group) Game.world).addChild(Game.view.cameraRig.root);
        ((World) Game.world).setActiveCamera(Game.view.cameraRig.camera);
        Game.instance.beginRace();
        startRound();
    }

    public final void recordLap(int i) {
        if (i != 7 || hitCounts[7] <= 0 || ((PlayerController) agents[7]).midLap) {
            hitCounts[i]++;
            if (hitCounts[i] >= 2) {
                lapTimes[i] = Game.animationTime - startTimes[i];
                startTimes[i] = Game.animationTime;
                if (i == 7) {
                    ((PlayerController) agents[7]).midLap = false;
                    if (lapTimes[i] < Game.startTime) {
                        Game.startTime = lapTimes[i];
                        System.currentTimeMillis();
                    }
                }
                if (hitCounts[i] > Game.barrierIndices[5]) {
                    finishTimes[i] = Game.animationTime;
                    if (i == 7) {
                        // The player's car is handed over to the computer driver after finishing
                        carRecords[7].detach(agents[7]);
                        carRecords[7].detach(playerDriver);
                        playerDriver.trackIndex = ((PlayerController) agents[7]).trackIndex;
                        playerDriver.findNearestWaypoint();
                        playerDriver.resetLimits();
                        carRecords[7].attach(playerDriver);
                        Game.phase = 2;
                    }
                }
            }
        }
    }


    public final int shuffleLayout() {
        if (mode == 0) {
            currentLevel = stageLimits[currentStage][2 + 3 * attemptCount + 2];
        }
        int i = currentLevel;
        int i1 = currentSymbol;
        int length = valueTable[i].length;
        int length1 = groupSizes[i].length;
        boolean[] zs = new boolean[length];
        for (int i2 = 0; i2 < length; i2++) {
            zs[i2] = false;
        }
        // Pick three distinct values, each used twice
        int[] is = new int[6];
        for (int i2 = 0; i2 < 6; i2 += 2) {
            int nextInt = GameConfig.random.nextInt(length);
            if ((length1 < 4 || (valueTable[i][nextInt] & 0xFF) != (i1 & 0xFF)) && (length1 >= 4 || valueTable[i][nextInt] != i1) && !zs[nextInt]) {
                is[i2] = valueTable[i][nextInt];
                is[i2 + 1] = is[i2];
                if (length1 >= 4) {
                    for (int i3 = 0; i3 < length; i3++) {
                        if ((valueTable[i][i3] & 0xFF) == (is[i2] & 0xFF)) {
                            zs[i3] = true;
                        }
                    }
                } else {
                    zs[nextInt] = true;
                }
            } else {
                i2 -= 2;
            }
        }
        randomSlot = GameConfig.random.nextInt(7);
        shapeIds[randomSlot] = i1 & 0xFF;
        shapeIds[7] = i1 & 0xFF;
        appearanceIds[randomSlot] = i1;
        appearanceIds[7] = i1;
        for (int i2 = 0; i2 < 7; i2++) {
            if (i2 != randomSlot) {
                int nextInt = GameConfig.random.nextInt(6);
                if (is[nextInt] > 0) {
                    shapeIds[i2] = is[nextInt] & 0xFF;
                    appearanceIds[i2] = is[nextInt];
                    is[nextInt] = 0;
                } else {
                    i2--;
                }
            }
        }
        if (mode == 2) {
            resetTiles(currentLevel);
        }
        int i2 = currentSetId;
        long[] ls = new long[Renderer.trackResources[i2].length + Renderer.commonResources.length + shapeIds.length + appearanceIds.length];
        int i3 = i2;
        System.arraycopy(Renderer.trackResources[i3], 0, ls, 0, Renderer.trackResources[i3].length);
        System.arraycopy(Renderer.commonResources, 0, ls, Renderer.trackResources[i3].length, Renderer.commonResources.length);
        int i4 = Renderer.commonResources.length + Renderer.trackResources[i3].length;
        int i5 = 0;
        while (i4 < ls.length) {
            ls[i4] = (i5 != 7 ? Game.depthSteps : Game.bitMasks)[shapeIds[i5]];
            int i6 = i4 + 1;
            ls[i6] = Game.levelSeeds[appearanceIds[i5] >> 16];
            i4 = i6 + 1;
            i5++;
        }
        Renderer.resourcesApplied = false;
        GameConfig.resources.load(ls);
        return 0;
    }


    public final void release() {
        if (!cleanedUp) {
            Game.track.unload();
            Game.instance.endRace();
            for (int i = 0; i < 8; i++) {
                finishTimes[i] = 0L;
                hitCounts[i] = 0;
                startTimes[i] = 0L;
                carRecords[i].clear();
            }
            int i = 0;
            ((Group) Game.world).removeChild(Game.view.cameraRig.root);
            hitCounts[0] = 1;
            // Keep shared scene resources loaded
            while (i < savedTrack.length) {
                for (int i1 = 0; i1 < Renderer.sceneIds.length; i1++) {
                    if (savedTrack[i] == Renderer.sceneIds[i1]) {
                        savedTrack[i] = 0L;
                    }
                }
                i++;
            }
            GameConfig.resources.unload(savedTrack);
            savedTrack = null;
            Storage.gcAndPause();
            cleanedUp = true;
        }
    }


    public final boolean isFinalStage() {
        if (currentStage == 6) {
            return true;
        }
        return false;
    }


    private void setFlag(int i) {
        if (i < 32) {
            flagBits |= 1 << i;
        }
    }


    public final void advance() {
        roundIndex++;
        if (roundIndex >= roundTable[levelIndex].length) {
            levelIndex++;
            if (levelIndex >= 8) {
                resetProgress();
            }
        }
        currentSetId = currentPatternValue();
        try {
            saveScores();
            saveFlags();
        } catch (IOException e1) {
        }
    }


    private void saveFlags() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(4);
        DataOutputStream output = new DataOutputStream(stream);
        output.writeInt(flagBits);
        DataOutputStream out = output;
        byte[] bs = stream.toByteArray();
        out.close();
        GameConfig.resources.saveRecord(Game.assetNames[2], bs);
    }


    public final int saveAll() {
        try {
            saveBestScores();
            saveScores();
            saveFlags();
            ByteArrayOutputStream stream = new ByteArrayOutputStream(24);
            DataOutputStream output = new DataOutputStream(stream);
            for (int i = 0; i < 6; i++) {
                output.writeInt(Game.barrierIndices[i]);
            }
            byte[] bs = stream.toByteArray();
            output.close();
            GameConfig.resources.saveRecord(Game.assetNames[3], bs);
            Storage.gcAndPause();
            return 0;
        } catch (IOException e1) {
            return -1;
        }
    }


    private void saveBestScores() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(120);
        DataOutputStream output = new DataOutputStream(stream);
        for (int i = 0; i < 7; i++) {
            for (int k = 0; k < 4; k++) {
                output.writeInt(bestScores[i][k]);
            }
        }
        output.writeInt(currentStage);
        output.writeInt(attemptCount);
        byte[] bs = stream.toByteArray();
        output.close();
        GameConfig.resources.saveRecord(Game.assetNames[0], bs);
    }

    // Low byte selects the model, bits from 16 up select the appearance
    public static Group buildShape(int i, int i1) {
        Group group;
        Mesh mesh;
        Appearance appearance;
        group = GameConfig.resources.loadGroup((i1 != 0 ? (i1 != 1 ? Game.cellMasks : Game.bitMasks) : Game.depthSteps)[i & 0xFF], 1);
        appearance = GameConfig.resources.loadAppearance(Game.levelSeeds[i >> 16]);
        mesh = (Mesh) (Object) ((Object3D) group).find(2);
        mesh.setAppearance(0, appearance);
        if (i1 > 1) {
            Material material = new Material();
            material.setColor(3072, 0xff808080);
            material.setColor(8192, 0xffffffff);
            material.setColor(4096, 0xff646464);
            material.setShininess(128.0f);
            appearance.setMaterial(material);
            for (int i2 = 0; i2 < group.getChildCount(); i2++) {
                Node child = group.getChild(i2);
                if ((child instanceof Light)) {
                    Light light = (Light) child;
                    if (light.getMode() == 131) {
                        light.setIntensity(light.getIntensity() * 100.0F);
                        light.setSpotAngle(10.0F);
                        light.setSpotExponent(120.0F);
                    }
                    if (light.getMode() == 128) {
                        light.setIntensity(light.getIntensity() * 2.0F);
                    }
                }
            }
        } else if (mesh.getAppearance(0).getMaterial() != null) {
            appearance.setMaterial(null);
        }
        return group;
    }


    public final void resetProgress() {
        Storage.deleteRecord(Game.assetNames[1]);
        for (int i = 0; i < 8; i++) {
            scores[i] = 0;
        }
        roundIndex = 0;
        levelIndex = 0;
        resetTiles(1);
    }

    public final void resetAll() {
        Storage.deleteRecord(Game.assetNames[0]);
        for (int i = 0; i < 7; i++) {
            for (int k = 0; k < 4; k++) {
                bestScores[i][k] = -1;
            }
        }
        attemptCount = 0;
        currentStage = 0;
        resetTiles(0);
    }

    public final boolean recordScore(int i) {
        int points = tileScores[i];
        if (points > bestScores[currentStage][attemptCount]) {
            bestScores[currentStage][attemptCount] = points;
        }
        attemptCount++;
        if (attemptCount >= stageLimits[currentStage][1]) {
            attemptCount = stageLimits[currentStage][1] - 1;
        }
        try {
            saveBestScores();
        } catch (IOException e1) {
        }
        int stage = currentStage;
        for (int i3 = 0; i3 < stageLimits[stage][1]; i3++) {
            if (bestScores[stage][i3] == -1) {
                return false;
            }
        }
        return true;
    }

    public final boolean nextLevel() {
        int i = 0;
        boolean z = true;
        levelIndex++;
        roundIndex = 0;
        for (; i < 8; i++) {
            scores[i] = 0;
        }
        if (levelIndex >= 8) {
            z = false;
            levelIndex--;
        } else {
            resetTiles(levelIndex);
        }
        try {
            saveScores();
        } catch (IOException e1) {
        }
        return z;
    }


    public final void computeRanks() {
        for (int i = 0; i < 8; i++) {
            ranks[i] = 0;
            for (int k = 0; k < 8; k++) {
                if (i != k) {
                    int idx;
                    int[] is;
                    if (scores[k] <= scores[i]) {
                        if (scores[k] != scores[i]) {
                            continue;
                        }
                        idx = k;
                        is = ranks;
                    } else {
                        idx = i;
                        is = ranks;
                    }
                    is[idx]++;
                }
            }
        }
        updateRanks();
        for (int i = 0; i < 8; i++) {
            rankTable[ranks[i]][1] = scores[i];
        }
    }

    public final boolean isMode(int i) {
        if (mode == i) {
            return true;
        }
        return false;
    }


    public final boolean hasFlag(int i) {
        if ((flagBits & 1 << i) == 0) {
            return true;
        }
        return false;
    }


    public final boolean isStageComplete(int i) {
        int total = 0;
        for (int k = 0; k < stageLimits[i][1]; k++) {
            if (bestScores[i][k] != -1) {
                total += bestScores[i][k];
            }
        }
        if (total < stageLimits[i][0]) {
            return false;
        }
        return true;
    }


    public final boolean isLeading() {
        for (int i = 0; i < 7; i++) {
            if (scores[i] > scores[7]) {
                roundIndex = 0;
                return false;
            }
        }
        return true;
    }


    public final boolean hasSavedData(int i) {
        switch (i) {
            case 0:
                if (bestScores[0][0] > 0) {
                    return true;
                }
                break;
            case 1:
                if (levelIndex > 0 || roundIndex > 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return Storage.recordExists(Game.assetNames[i]);
    }


    public final boolean hasUnlocked(int i) {
        switch (mode) {
            case 0:
                switch (i) {
                    case 1:
                    case 2:
                        if (!isStageComplete(0)) {
                            return true;
                        }
                        return false;
                    case 3:
                        if (!isStageComplete(1)) {
                            if (isStageComplete(2)) {
                                return false;
                            }
                            return true;
                        }
                        return false;
                    case 4:
                    case 5:
                        if (!isStageComplete(3)) {
                            return true;
                        }
                        return false;
                    case 6:
                        if (!isStageComplete(4) && !isStageComplete(5)) {
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
            case 1:
                if (levelIndex >= i) {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }


    public final boolean isReachable(int i) {
        switch (mode) {
            case 0:
                switch (i) {
                    case 0:
                        return isStageComplete(0);
                    case 1:
                    case 2:
                        if (!isStageComplete(1)) {
                            if (isStageComplete(2)) {
                                return true;
                            }
                            return false;
                        }
                        return true;
                    case 3:
                        return isStageComplete(3);
                    case 4:
                    case 5:
                        if (!isStageComplete(4) && !isStageComplete(5)) {
                            return false;
                        }
                        return true;
                    case 6:
                        return isStageComplete(6);
                    default:
                        return true;
                }
            case 1:
                if (levelIndex > i || (levelIndex == i && roundIndex == roundTable[levelIndex].length - 1)) {
                    return true;
                }
            default:
                return false;
        }
    }


    private void resetTiles(int i) {
        for (int k = 0; k < 7; k++) {
            baseIds[k] = 22 + 8 * i + k;
        }
        baseIds[7] = 21;
    }


    // The char at the offset holds the length; the following chars are the values
    public static int[] unpackArray(int i, String s) {
        int i1 = i + 1;
        char charAt = s.charAt(i);
        int[] is = new int[charAt];
        int i2 = 0;
        while (true) {
            int i3 = i1;
            if (i2 >= charAt) {
                return is;
            }
            i1 = i3 + 1;
            is[i2] = s.charAt(i3);
            i2++;
        }
    }


    public final void loadTableState() {
        currentLevel = stageLimits[currentStage][2 + 3 * attemptCount + 2];
        currentSetId = stageLimits[currentStage][2 + 3 * attemptCount];
        resetTiles(currentLevel);
    }


    public final void applyTrack() {
        Game.track.loadResources(Renderer.trackResources[currentSetId]);
        Renderer.resourcesApplied = true;
    }


    public final int currentPatternValue() {
        return roundTable[levelIndex][roundIndex];
    }
}
