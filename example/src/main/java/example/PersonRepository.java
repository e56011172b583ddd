/*
 * Marked @Resolve, so the resolver exposes it through getPersonRepository.
 */
package example;

import ru.brirera.resolver.BaseJpaRepository;
import ru.brirera.resolver.Resolve;

@Resolve
public interface PersonRepository extends BaseJpaRepository<Person, Long> {
}
