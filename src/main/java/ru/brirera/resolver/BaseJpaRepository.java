package ru.brirera.resolver;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Universal base repository interface offering CRUD operations and dynamic criteria support.
 *
 * @param <T>  the entity type
 * @param <ID> the entity's identifier type
 */
@NoRepositoryBean
public interface BaseJpaRepository<T, ID> extends JpaRepository<T, ID>, JpaSpecificationExecutor<T> {
}
