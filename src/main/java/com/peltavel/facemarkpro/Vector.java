/*
 * Declares a self-typed vector contract whose operations return the implementing type T: length,
 * clamping, arithmetic, distance, scaling and interpolation.
 */
package com.peltavel.facemarkpro;

public interface Vector<T extends Vector> {

    T cpy();

    float len();

    float len2();

    T limit(float limit);

    T clamp(float min, float max);

    T set(T vector);

    T sub(T a_vec);

    T nor();

    T add(T a_vec);

    float dot(T vector);

    float dst2(T vector);

    float dst(T vector);

    T scl(float scalar);

    T scl(T vector);

    T lerp(T target, float alpha);
}
