package ru.brirera.resolver;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Wrapper class for unified access to repository operations, supporting automatic resolution and specification queries.
 *
 * @param <T>  the entity type
 * @param <ID> the entity's identifier type
 */
public class RepositoryWrapper<T, ID> {

  private final JpaRepository<T, ID> repository;
  /**
   * Null when the repository has no specification support. Only the Specification-based findAll
   * overloads read it, and they fail fast when it is null.
   */
  private final JpaSpecificationExecutor<T> specificationExecutor;
  /**
   * Used only to build error messages.
   */
  private final Class<T> entityClass;

  /**
   * Constructs a RepositoryWrapper.
   *
   * @param repository            the JPA repository
   * @param specificationExecutor the executor for Specification-based queries (can be null)
   * @param entityClass           the entity class associated with this repository
   */
  public RepositoryWrapper(JpaRepository<T, ID> repository,
                           JpaSpecificationExecutor<T> specificationExecutor,
                           Class<T> entityClass) {
    this.repository = repository;
    this.specificationExecutor = specificationExecutor;
    this.entityClass = entityClass;
  }

  /**
   * Finds an entity by its ID or throws a ResolverException if not found.
   *
   * @param id the entity ID
   * @return the found entity
   */
  public T findById(ID id) {
    // A missing row becomes a ResolverException with code 404, e.g. "User not found for ID: 7".
    return repository.findById(id).orElseThrow(() -> new ResolverException(404, entityClass.getSimpleName() + " not found for ID: " + id));
  }

  /**
   * Saves or updates an entity.
   *
   * @param entity the entity to save
   * @return the saved entity
   */
  public T save(T entity) {
    return repository.save(entity);
  }

  /**
   * Deletes an entity.
   *
   * @param entity the entity to delete
   */
  public void delete(T entity) {
    repository.delete(entity);
  }

  /**
   * Deletes multiple entities.
   *
   * @param entities the collection of entities to delete
   */
  public void deleteAll(Collection<T> entities) {
    repository.deleteAll(entities);
  }

  /**
   * Saves multiple entities.
   *
   * @param entities the entities to save
   * @return the list of saved entities
   */
  public List<T> saveAll(Collection<T> entities) {
    return repository.saveAll(entities);
  }

  /**
   * Retrieves a paginated list of all entities.
   *
   * @param pageable the pagination information
   * @return a page of entities
   */
  public Page<T> findAll(Pageable pageable) {
    return repository.findAll(pageable);
  }

  /**
   * Finds a list of entities based on a specification, or returns all entities if specification is null.
   *
   * @param specification the specification filter (optional)
   * @return a list of filtered entities
   */
  public List<T> findAll(Specification<T> specification) {
    // Signals with code 500 rather than returning an empty list.
    if (specificationExecutor == null) {
      throw new ResolverException(500, "Specification support is not available for repository of " + entityClass.getSimpleName());
    }

    // A null filter becomes where(null), which applies no restriction, so every row is returned.
    Specification<T> spec = specification == null ? Specification.where(null) : specification;
    return specificationExecutor.findAll(spec);
  }

  /**
   * Finds a paginated list of entities based on a specification, or returns all entities if specification is null.
   *
   * @param specification the specification filter (optional)
   * @param pageable      the pagination information
   * @return a page of filtered entities
   */
  public Page<T> findAll(Specification<T> specification, Pageable pageable) {
    // Unlike the unpaged overload, this throws UnsupportedOperationException, not
    // ResolverException, so a handler for ResolverException will not see it.
    if (specificationExecutor == null) {
      throw new UnsupportedOperationException(
              "Specification support is not available for repository of " + entityClass.getSimpleName());
    }

    Specification<T> spec = specification == null ? Specification.where(null) : specification;
    return specificationExecutor.findAll(spec, pageable);
  }
}
