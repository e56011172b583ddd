/*
 * Builds, once at startup, a map from entity class to the Spring Data repository that manages it,
 * and hands out typed `RepositoryWrapper`s for lookups by entity class. `init` gets every bean
 * annotated with `@Resolve` and keeps those that are `BaseJpaRepository` instances. For each one
 * it unwraps any AOP proxy, checks that the target is a `SimpleJpaRepository`, and reads its
 * domain class through reflection. `resolve` only reads the map that `init` and
 * `registerRepository` fill.
 */
package ru.brirera.resolver;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public abstract class RepoResolverHelper {
  /**
   * Keyed by entity class with one repository per key, so a later registration for the same class
   * replaces the earlier one.
   */
  private final Map<Class<?>, JpaRepository<?, ?>> resolver = new HashMap<>();
  private final ApplicationContext applicationContext;

  @PostConstruct
  private void init() {
    // Получаем все бины с аннотацией @Resolve
    Map<String, Object> beans = applicationContext.getBeansWithAnnotation(Resolve.class);

    // Регистрируем репозитории в resolver-е
    for (Object bean : beans.values()) {
      // Beans carrying `@Resolve` that are not `BaseJpaRepository` instances are skipped without
      // notice.
      if (bean instanceof BaseJpaRepository<?, ?> repository) {
        Class<?> entityClass = getEntityClassFromRepository(repository);
        // A null entity class means the target could not be inspected, so the bean is left out
        // rather than failing startup.
        if (entityClass != null) {
          registerRepository(entityClass, repository);
        }
      }
    }
  }

  /**
   * The casts are unchecked: the caller's `ID` type is never compared with the stored
   * repository's, so a wrong `ID` only fails at the first call that uses it.
   */
  public <T, ID> RepositoryWrapper<T, ID> resolve(Class<T> entityClass) {
    JpaRepository<?, ?> repository = resolver.get(entityClass);

    if (repository == null) {
      throw new IllegalArgumentException("No repository found for entity: " + entityClass.getName());
    }

    // Every `BaseJpaRepository` is a `JpaSpecificationExecutor`, so repositories registered by
    // `init` take this branch. The null executor below only arises through `registerRepository`.
    if (repository instanceof JpaSpecificationExecutor) {
      return new RepositoryWrapper<>((JpaRepository<T, ID>) repository, (JpaSpecificationExecutor<T>) repository, entityClass);
    }

    return new RepositoryWrapper<>((JpaRepository<T, ID>) repository, null, entityClass);
  }

  protected void registerRepository(Class<?> entityClass, JpaRepository<?, ?> repository) {
    resolver.put(entityClass, repository);
  }

  /**
   * Any exception, or a proxy without a single fixed target, yields null instead of propagating.
   */
  private Class<?> getEntityClassFromRepository(BaseJpaRepository<?, ?> repository) {
    try {
      // Получим actual object, если это proxy
      Object actualRepo = getActualRepositoryObject(repository);
      if (actualRepo == null) return null;

      Class<?> repoClass = actualRepo.getClass();

      // Проверяем что это SimpleJpaRepository или производный
      if (!SimpleJpaRepository.class.isAssignableFrom(repoClass)) {
        return null;
      }

      // The method is looked up on `SimpleJpaRepository` itself, so it is found even when the
      // runtime class is a subclass.
      Method method = SimpleJpaRepository.class.getDeclaredMethod("getDomainClass");
      method.setAccessible(true);
      return (Class<?>) method.invoke(actualRepo);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * `getSingletonTarget` returns null when the proxy's target source is not a singleton, and the
   * caller treats that as "not resolvable".
   */
  private Object getActualRepositoryObject(Object bean) {
    if (AopUtils.isAopProxy(bean)) {
      return AopProxyUtils.getSingletonTarget(bean);
    }
    return bean;
  }
}
