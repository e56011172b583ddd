package ru.brirera.resolver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for marking Spring Data repository interfaces.
 * <p>
 * Annotated interfaces will be discovered by the generated resolver and made available via type-safe accessors.
 * <p>
 * Example usage:
 * <pre>{@code
 * @Resolve
 * public interface UserRepository extends BaseJpaRepository<User, Long> {
 * }
 * }</pre>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Resolve {
}
