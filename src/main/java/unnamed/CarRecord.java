package unnamed;

import java.util.Vector;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

/** one car of the race: its index, its model in the world, and the agents that drive it. */
public final class CarRecord {

    /** the car's index, 7 is the player */
    public int type;
    /** the transform a car starts from */
    public Transform template = new Transform();
    /** index of the car in the actor layer */
    public int carIndex;
    private HudState world;
    private Group model;
    private HudController hud;
    private Vector agents = new Vector(2);

    public final void init(HudState world, Group model, int index) {
        this.world = world;
        this.type = index;
        this.carIndex = index;
        this.setModel(model);
    }

    public final void attach(Agent agent) {
        this.agents.addElement(agent);
    }

    /** drop the agent from this record, keeping the others in order */
    public final void detach(Agent agent) {
        while (this.agents.removeElement(agent)) {
        }
    }

    public final void setHud(HudController hud) {
        this.hud = hud;
    }

    /** show the given model in the world in place of the one shown before */
    public final void setModel(Group group) {
        if (this.model != null) {
            this.world.removeChild(this.model);
        }
        this.model = group;
        if (group != null) {
            this.world.addChild(group);
        }
    }

    public final void apply(Transform transform) {
        if (this.model != null) {
            this.model.setTransform(transform);
        }
    }

    /** run the agents, then move the model to the car */
    public final void update() {
        for (int index = 0; index < this.agents.size(); ++index) {
            ((Agent) this.agents.elementAt(index)).update();
        }
        if (this.hud != null) {
            this.hud.update();
        }
    }

    public final void clear() {
        this.setModel(null);
    }
}
