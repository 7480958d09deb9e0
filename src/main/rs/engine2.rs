#pragma version(1)
#pragma rs java_package_name(com.valraro.particle.flow.atomus)

// The order of these globals gives the slots that ScriptC_engine2 uses; keep them in step.
// Places are in pixels with y up.
rs_allocation mode;             // one int2, .x is the PlayMode value
rs_allocation additionalBuffer; // one float, the rotation angle of mode 2
rs_allocation position;         // one float2 per particle
rs_allocation velocity;         // one float2 per particle
rs_allocation scaled_position;  // two float2 per particle: its step, in clip space, for GL_LINES
rs_allocation touches;          // the force centres, float2
float dT;
int width;
int height;

#define PULL 0.05f
#define PUSH 0.05f
#define FRICTION 0.98f
#define BROWNIAN_STEP 0.3f

void RS_KERNEL update_particle_kernel(uint32_t in) {
    float2 old = rsGetElementAt_float2(position, in);
    float2 vel = rsGetElementAt_float2(velocity, in);
    float2 size = convert_float2((int2){width, height});

    switch (rsGetElementAt_int2(mode, 0).x) {
        case 1: {
            // Each touch pulls the particle toward it.
            uint32_t count = rsAllocationGetDimX(touches);
            for (uint32_t i = 0; i < count; i++) {
                float2 toTouch = rsGetElementAt_float2(touches, i) - old;
                if (length(toTouch) > 1.0f) {
                    vel += normalize(toTouch) * PULL;
                }
            }
            vel *= FRICTION;
            break;
        }
        case 2: {
            // Pushes along the line from the centre, turned by the angle: out at 0, round at
            // pi/2, in at pi.
            float2 fromCentre = old - size / 2.0f;
            if (length(fromCentre) > 1.0f) {
                float angle = rsGetElementAt_float(additionalBuffer, 0);
                float c = cos(angle);
                float s = sin(angle);
                float2 radial = normalize(fromCentre);
                float2 push = {radial.x * c - radial.y * s, radial.x * s + radial.y * c};
                vel = vel * FRICTION + push * PUSH;
            }
            break;
        }
        case 3:
            // Flies straight on.
            break;
        case 4:
            // Brownian: a small random step.
            vel = (float2){rsRand(-1.0f, 1.0f), rsRand(-1.0f, 1.0f)} * BROWNIAN_STEP;
            break;
    }

    float2 pos = old + vel * dT;
    // Bounces off the edges of the screen.
    if (pos.x < 0.0f || pos.x > size.x) {
        pos.x = clamp(pos.x, 0.0f, size.x);
        vel.x = -vel.x;
    }
    if (pos.y < 0.0f || pos.y > size.y) {
        pos.y = clamp(pos.y, 0.0f, size.y);
        vel.y = -vel.y;
    }

    rsSetElementAt_float2(position, pos, in);
    rsSetElementAt_float2(velocity, vel, in);
    rsSetElementAt_float2(scaled_position, old / size * 2.0f - 1.0f, 2 * in);
    rsSetElementAt_float2(scaled_position, pos / size * 2.0f - 1.0f, 2 * in + 1);
}
